/*
 * Save check of an accounting system: a number is given, and no other stored accounting system
 * has it.
 */
package kd.fi.bd.opplugin.accountingsys;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * Each entity is checked on its own, so one save can reject some entities and pass others. An
 * entity gets at most one error, because a blank number skips the duplicate query.
 */
public class AccountingSysSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject accountingSys = dataEntity.getDataEntity();
            String number = accountingSys.getString("number");
            if (StringUtils.isBlank(number)) {
                addErrorMessage(dataEntity, ResManager.loadKDString("请填写编码。", "AccountingSysSaveValidator_0", "fi-bd-opplugin"));
                continue;
            }
            // The id condition leaves out the record being saved. Without it, saving a stored
            // accounting system again with its unchanged number would report it as a duplicate of
            // itself.
            QFilter filter = new QFilter("number", "=", number).and("id", "!=", accountingSys.getPkValue());
            if (QueryServiceHelper.exists("bd_accountingsys", filter.toArray())) {
                addErrorMessage(dataEntity, ResManager.loadKDString("编码“%s”已存在。", "AccountingSysSaveValidator_1", "fi-bd-opplugin", number));
            }
        }
    }
}
