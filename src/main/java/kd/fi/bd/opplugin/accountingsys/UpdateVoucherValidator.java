/*
 * Locks what updating vouchers works on: the organisation-and-table lock
 * fi/bd/updatevoucher/<useorg><accounttable> and each account's bd_accountview mutex. The ids whose
 * mutex it got go into the set shared with UpdateVoucherOp, which frees them all when the
 * operation returns.
 */
package kd.fi.bd.opplugin.accountingsys;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bd.util.AccountDataMutexUtil;

/**
 * Validates voucher updates against bd_accountview accounts. It only adds ids to the caller's set,
 * so that set must be mutable and must outlive the validation.
 */
public class UpdateVoucherValidator extends AbstractValidator {
    private static final String ENTITY = "bd_accountview";

    /**
     * The caller owns this set. Every id in it holds a bd_accountview mutex taken under the
     * "updatevoucher" operation key, and that mutex stays held until someone releases it.
     */
    private final Set<Long> mutexAccountIds;

    public UpdateVoucherValidator(Set<Long> mutexAccountIds) {
        this.mutexAccountIds = mutexAccountIds;
    }

    @Override
    public void validate() {
        // The key joins the useorg and accounttable option variables with no separator, and each
        // defaults to "0". For example, useorg 12 and accounttable 3 give fi/bd/updatevoucher/123.
        String lockKey = "fi/bd/updatevoucher/" + getOption().getVariableValue("useorg", "0")
                + getOption().getVariableValue("accounttable", "0");
        // 锁由UpdateVoucherOp.onReturnOperation释放
        if (!DLock.create(lockKey).fastMode().tryLock()) {
            // When another holder has the lock, every entity gets the same error and no account
            // mutex is requested, so the shared set stays unchanged.
            for (ExtendedDataEntity dataEntity : getDataEntities()) {
                addErrorMessage(dataEntity, ResManager.loadKDString("当前组织和科目表正在更新凭证，请稍后再试。", "UpdateVoucherValidator_0", "fi-bd-opplugin"));
            }
            return;
        }
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            Long id = dataEntity.getDataEntity().getLong("id");
            if (AccountDataMutexUtil.require(ENTITY, id, "updatevoucher")) {
                mutexAccountIds.add(id);
                continue;
            }
            // For an account already held, the holder is looked up only to name them. With no
            // recorded holder the message shows "null", and with an id that is not found as a user
            // it shows the bare id.
            Long userId = AccountDataMutexUtil.getLockUserId(ENTITY, id);
            DynamicObject user = userId == null ? null : BusinessDataServiceHelper.loadSingleFromCache(userId, "bos_user", "name");
            addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%s正在操作当前科目，请稍后再试。", "UpdateVoucherValidator_1", "fi-bd-opplugin"),
                    user == null ? String.valueOf(userId) : user.getString("name")));
        }
    }
}
