/*
 * Save check of accounts (bd_accountview). It starts the operation's AccountOpContext and records
 * there the stored copy of each edited account and each account's parent, which the save plug-in
 * reads later; and it rejects an account whose number another current account (another master) of
 * the same account table and creating organisation already has.
 */
package kd.fi.bd.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.util.AccountVersionUtil;

public class AccountViewSaveValidator extends AbstractValidator {
    private static final String ENTITY = "bd_accountview";

    @Override
    public void validate() {
        AccountOpContext ctx = new AccountOpContext();
        AccountOpContext.setContext(ctx);
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject account = dataEntity.getDataEntity();
            if (account.getDataEntityState().getFromDatabase()) {
                DynamicObject dbObj = BusinessDataServiceHelper.loadSingle(account.getPkValue(), ENTITY);
                if (dbObj != null) {
                    ctx.getDbDyos().put(account.getPkValue(), dbObj);
                }
            }
            long parentId = account.getLong("parent_id");
            if (parentId != 0 && !ctx.getParentAccounts().containsKey(parentId)) {
                DynamicObject parent = BusinessDataServiceHelper.loadSingle(parentId, ENTITY);
                if (parent != null) {
                    ctx.getParentAccounts().put(parentId, parent);
                }
            }
            // 同一科目表、同一创建组织下编码不能重复（同一主科目的各版本除外）
            QFilter sameNumber = new QFilter("number", "=", account.getString("number"))
                    .and("accounttable", "=", account.getLong("accounttable_id"))
                    .and("createorg", "=", account.getLong("createorg_id"))
                    .and("enddate", "=", AccountVersionUtil.getEndDate())
                    .and("masterid", "!=", account.getLong("masterid"));
            if (QueryServiceHelper.exists(ENTITY, sameNumber.toArray())) {
                addErrorMessage(dataEntity, ResManager.loadKDString("科目编码“%s”在该科目表和创建组织下已存在。",
                        "AccountViewSaveValidator_0", "fi-bd-opplugin", account.getString("number")));
            }
        }
    }
}
