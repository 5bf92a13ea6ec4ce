/* Stand-in for the platform's base-data disable validator: rejects a record already disabled. */
package kd.bos.form.plugin.bdctrl;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class BaseDataDisableValidator extends AbstractValidator {
    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            if ("0".equals(dataEntity.getDataEntity().getString("enable"))) {
                addErrorMessage(dataEntity, ResManager.loadKDString("数据已禁用，不能重复禁用。", "BaseDataDisableValidator_0", "bos-form-business"));
            }
        }
    }
}
