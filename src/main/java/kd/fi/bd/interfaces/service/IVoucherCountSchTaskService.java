/*
 * The general ledger's scheduled voucher-count job, found through BDGLServiceFactory: its status is
 * reset when the voucher query count-range enhancement is switched on.
 */
package kd.fi.bd.interfaces.service;

public interface IVoucherCountSchTaskService {
    void reSetingSchJobStatus();
}
