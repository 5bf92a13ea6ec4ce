/*
 * Saves bill calculation parameter configurations. A validator rejects locked records, duplicate
 * configurations and values over 200 characters, and a second business-service validator is added
 * after it. Inside the transaction, each record's param code and text value are filled in from its
 * parameter type. After the transaction, each saved param is removed from the cache, and a
 * scheduled job is reset when the voucher count enhancement switch is saved as true. setValue and
 * getShowValueField share one rule: a non-text parameter keeps its entered value in a field named
 * after its value type plus FIELD_SUFFIX, and the text value is derived from that field.
 */
package kd.fi.bd.opplugin.billparam;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.ext.fi.fa.business.util.BillUtil;
import kd.bos.ext.fi.util.DateUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bd.business.BDGLServiceFactory;
import kd.fi.bd.interfaces.service.IVoucherCountSchTaskService;
import kd.fi.bd.opplugin.billparam.validator.FaBillParamBizServiceValidator;
import kd.fi.bd.util.BillParamUtil;
import kd.fi.fa.enums.BillParamValueTypeEnum;

/**
 * 业务单据计算参数配置保存
 *
 */
public class FaBillParamSaveOp extends AbstractOperationServicePlugIn {
    private static Log log = LogFactory.getLog(FaBillParamSaveOp.class);
    /**
     * Appended to a non-text value type to name the field that holds the entered value, so a type
     * "abc" reads field "abcval".
     */
    public static final String FIELD_SUFFIX = "val";

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                // Each record is checked on its own, and addErrorMessage does not stop the loop,
                // so a locked record still goes on to the duplicate and length checks and can
                // collect more than one message.
                for (ExtendedDataEntity dataEntity : this.dataEntities) {
                    DynamicObject dataObj = dataEntity.getDataEntity();
                    Boolean canModify = dataObj.getBoolean("canmodify");
                    if (!canModify) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("该参数不可修改。", "FaBillParamSaveOp_1", "fi-bd-opplugin"));
                    }
                    String bizCloudId = dataObj.getString(BillUtil.dot(new String[]{"bizcloud", "id"}));
                    String bizAppId = dataObj.getString(BillUtil.dot(new String[]{"bizapp", "id"}));
                    Long billId = dataObj.getLong("id");
                    Long orgId = dataObj.getLong(BillUtil.dot(new String[]{"org", "id"}));
                    Long assetBookId = dataObj.getLong(BillUtil.dot(new String[]{"assetbook", "id"}));
                    Long depreUseId = dataObj.getLong(BillUtil.dot(new String[]{"depreuse", "id"}));
                    String entityNumber = dataObj.getString(BillUtil.dot(new String[]{"entity", "number"}));
                    String param = dataObj.getDynamicObject("paramtype").getString("number");

                    // 参数信息
                    List<QFilter> filterList = new ArrayList<>(6);
                    // The filter always matches the parameter code and adds one equality for each
                    // dimension the record fills in. An empty cloud, app or entity, or a null org,
                    // book or depreciation use, adds no filter, so that dimension is left
                    // unconstrained in the search.
                    filterList.add(new QFilter("param", "=", param));
                    if (StringUtils.isNotEmpty(bizCloudId)) {
                        filterList.add(new QFilter("bizcloud", "=", bizCloudId));
                    }
                    if (StringUtils.isNotEmpty(bizAppId)) {
                        filterList.add(new QFilter("bizapp", "=", bizAppId));
                    }
                    if (StringUtils.isNotEmpty(entityNumber)) {
                        filterList.add(new QFilter("entity", "=", entityNumber));
                    }
                    if (orgId != null) {
                        filterList.add(new QFilter("org", "=", orgId));
                    }
                    if (assetBookId != null) {
                        filterList.add(new QFilter("assetbook", "=", assetBookId));
                    }
                    if (depreUseId != null) {
                        filterList.add(new QFilter("depreuse", "=", depreUseId));
                    }
                    // A saved record is excluded from its own duplicate search. An id of null or 0
                    // excludes nothing, so any stored match counts as a duplicate.
                    if (billId != null && billId.longValue() != 0L) {
                        filterList.add(new QFilter("id", "!=", billId));
                    }
                    // 根据组装的过滤条件查询数据
                    boolean isExist = QueryServiceHelper.exists("fa_billparam", filterList.toArray(new QFilter[1]));
                    // The 200-character limit is checked only when no duplicate is found, so a
                    // record gets at most one of these two messages. It checks the value the save
                    // derives from the entered one.
                    setValue(dataObj);
                    if (isExist) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("已经存在相同的配置，请修改参数或启用已有配置。",  "FaBillParamSaveOp_0", "fi-bd-opplugin"));
                    // 参数值最多保存200个字符
                    } else if (StringUtils.isNotEmpty(dataObj.getString("value")) && dataObj.getString("value").length() > 200){
                        addErrorMessage(dataEntity, ResManager.loadKDString("参数值最多输入“200”个字符。", "FaBillParamSaveOp_2", "fi-bd-opplugin"));
                    }
                }
            }
        });

        // Runs as a separate validator after the anonymous one above.
        e.addValidator(new FaBillParamBizServiceValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // 根据参数类型填充具体参数编码，非文本类型取具体类型的值字段加“val”填充到参数值
        DynamicObject[] dataObjs = e.getDataEntities();
        // param is copied from the parameter type's number before setValue reads the type again.
        // Records without a parameter type keep their param and value unchanged.
        for (DynamicObject data : dataObjs) {
            DynamicObject billParamTypeObj = data.getDynamicObject("paramtype");
            if(billParamTypeObj != null) {
                data.set("param", billParamTypeObj.getString("number"));
                setValue(data);
            }
        }
    }

    /**
     * 设置配置参数值到value字段
     * @param paramObj  参数数据
     */
    private void setValue(DynamicObject paramObj) {
        DynamicObject paramType = paramObj.getDynamicObject("paramtype");
        // For a text type this is the value field itself, so the switch below rewrites value with
        // its own string form.
        String showValueField = getShowValueField(paramType);
        // 参数值类型
        BillParamValueTypeEnum valueTypeEnum = BillParamValueTypeEnum.getEnumByType(paramType.getString("valuetype"));
        // 显示值
        Object showValue = paramObj.get(showValueField);
        String value = null;
        // A null entered value leaves value null. Dates become yyyy-MM-dd text. Combo values are
        // split on commas and rejoined without empty items, so ",a,,b," becomes "a,b". Every other
        // type uses toString.
        if (showValue != null) {
            switch (valueTypeEnum) {
                case DATE:
                    value = DateUtils.formatString((Date)showValue, "yyyy-MM-dd");
                    break;
                case COMBOX:
                    value =Arrays.stream(((String)showValue).split(","))
                            .filter(StringUtils::isNotEmpty).collect(Collectors.joining(","));
                    break;
                default:
                    value = showValue.toString();
                    break;
            }
        }
        paramObj.set("value", value);
    }

    /**
     * 取配置参数的显示值对应字段
     * @param paramTypeObj 参数类型数据
     * @return 字段
     */
    public static String getShowValueField(DynamicObject paramTypeObj) {
        // value is returned when there is no parameter type, when its value type is empty, or when
        // it is the text type. Any other type yields the type plus the suffix.
        String valueField = "value";
        if (paramTypeObj != null) {
            String valueType = paramTypeObj.getString("valuetype");
            if (StringUtils.isNotEmpty(valueType) && !BillParamValueTypeEnum.TEXT.getType().equals(valueType)) {
                valueField = valueType + FIELD_SUFFIX;
            }
        }
        return valueField;
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        // Only the last saved record carrying the voucher count enhancement param decides the
        // flag, because each match overwrites it with that record's booleanval.
        boolean isModifiedVchQueryCountEnhance = false;
        for(DynamicObject dataEntity:e.getDataEntities()){
            if ("fi.gl.voucher.query.countrange.enhance.enable".equals(dataEntity.getString("param"))){
                isModifiedVchQueryCountEnhance = dataEntity.getBoolean("booleanval");
            }
            // Every saved param's key is removed from the cache, whatever its type, including the
            // enhancement switch itself.
            BillParamUtil.removeKeyFromCache(dataEntity.getString("param"));
        }
        // The scheduled job status is reset only when the switch ends up true. Saving it as false
        // triggers nothing here.
        if(isModifiedVchQueryCountEnhance){
            IVoucherCountSchTaskService schTaskService = (IVoucherCountSchTaskService) BDGLServiceFactory.getService(IVoucherCountSchTaskService.class);
            schTaskService.reSetingSchJobStatus();
        }
    }
}
