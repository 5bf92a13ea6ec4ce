/*
 * Business-service check of a bill parameter: when its parameter type names a business service
 * (bizservice; empty means none), the service of the record's cloud and app is asked to validate
 * the record's param and entered value; a non-empty text it returns is the record's error.
 */
package kd.fi.bd.opplugin.billparam.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bd.opplugin.billparam.FaBillParamSaveOp;

public class FaBillParamBizServiceValidator extends AbstractValidator {
    private static final String METHOD_NAME = "validate";

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject dataObj = dataEntity.getDataEntity();
            DynamicObject paramType = dataObj.getDynamicObject("paramtype");
            String service = paramType == null ? null : paramType.getString("bizservice");
            if (StringUtils.isEmpty(service)) {
                continue;
            }
            Object value = dataObj.get(FaBillParamSaveOp.getShowValueField(paramType));
            Object error = DispatchServiceHelper.invokeBizService(dataObj.getString("bizcloud.number"),
                    dataObj.getString("bizapp.number"), service, METHOD_NAME, paramType.getString("number"), value);
            if (error != null && StringUtils.isNotEmpty(error.toString())) {
                addErrorMessage(dataEntity, error.toString());
            }
        }
    }
}
