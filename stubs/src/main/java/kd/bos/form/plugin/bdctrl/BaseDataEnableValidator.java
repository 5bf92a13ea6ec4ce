/* Stand-in for the platform's base-data enable validator: rejects a record already enabled. */
package kd.bos.form.plugin.bdctrl;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class BaseDataEnableValidator extends AbstractValidator {
    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            if ("1".equals(dataEntity.getDataEntity().getString("enable"))) {
                addErrorMessage(dataEntity, ResManager.loadKDString("数据已启用，不能重复启用。", "BaseDataEnableValidator_0", "bos-form-business"));
            }
        }
    }
}
