/* Stand-in for the general ledger's scheduled voucher-count job service: records the reset call. */
package kd.fi.gl.service;

import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.bd.interfaces.service.IVoucherCountSchTaskService;

public class VoucherCountSchTaskServiceImpl implements IVoucherCountSchTaskService {
    @Override
    public void reSetingSchJobStatus() {
        DispatchServiceHelper.record("fi", "gl", "IVoucherCountSchTaskService", "reSetingSchJobStatus");
    }
}
