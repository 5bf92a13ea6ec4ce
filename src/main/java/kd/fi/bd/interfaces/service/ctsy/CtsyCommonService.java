/*
 * The general ledger's service that tells whether ctsy is enabled (found through BDGLServiceFactory;
 * another application implements it).
 */
package kd.fi.bd.interfaces.service.ctsy;

public interface CtsyCommonService {
    boolean isCtsyEnabled();
}
