/*
 * Stand-in for the platform's operation service: runs an entity's operation as its metadata
 * registers it. Order: plug-ins made; onPreparePropertys; onAddValidators (then the metadata's own
 * validators); each validator on every entity (an Error makes an entity invalid);
 * beforeExecuteOperationTransaction; in one transaction beginOperationTransaction, the data action
 * of the operation type on the entities still valid, endOperationTransaction;
 * afterExecuteOperationTransaction; onReturnOperation (always). When validation leaves no valid
 * entity the operation stops there. Disable also records the current user and time as disabler and date.
 */
package kd.bos.servicehelper.operation;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.Storage;

public class OperationServiceHelper {
    public static OperationResult executeOperate(String operationKey, String entity, DynamicObject[] dataEntities, OperateOption option) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        JSONObject definition = type.getOperation(operationKey);
        String opType = definition == null ? "donothing" : definition.getString("type");
        OperationResult result = new OperationResult();
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        try {
            for (Object name : list(definition, "plugins")) {
                AbstractOperationServicePlugIn plugin = (AbstractOperationServicePlugIn) newInstance(name.toString());
                plugin.initialize(type, result, option);
                plugins.add(plugin);
            }
            PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
            plugins.forEach(p -> p.onPreparePropertys(prepare));
            AddValidatorsEventArgs addValidators = new AddValidatorsEventArgs(dataEntities);
            for (AbstractOperationServicePlugIn plugin : plugins) {
                plugin.onAddValidators(addValidators);
            }
            for (Object name : list(definition, "validators")) {
                addValidators.addValidator((AbstractValidator) newInstance(name.toString()));
            }
            List<ExtendedDataEntity> valid = validate(addValidators.getValidators(), dataEntities, option, result);
            if (valid.isEmpty() && dataEntities.length > 0) {
                result.setSuccess(false);
                return result;
            }
            BeforeOperationArgs before = new BeforeOperationArgs(valid);
            for (AbstractOperationServicePlugIn plugin : plugins) {
                plugin.beforeExecuteOperationTransaction(before);
            }
            if (before.getCancelMessage() != null) {
                addMessage(result, before.getCancelMessage(), before.isCancel() ? ErrorLevel.Error : ErrorLevel.Info);
            }
            if (before.isCancel()) {
                result.setSuccess(false);
                return result;
            }
            DynamicObject[] validObjs = before.getDataEntities();
            try (TXHandle tx = TX.required()) {
                try {
                    plugins.forEach(p -> p.beginOperationTransaction(new BeginOperationTransactionArgs(validObjs)));
                    act(opType, type, validObjs);
                    for (DynamicObject obj : validObjs) {
                        result.addSuccessPkId(obj.getPkValue());
                    }
                    plugins.forEach(p -> p.endOperationTransaction(new EndOperationTransactionArgs(validObjs)));
                } catch (RuntimeException e) {
                    tx.markRollback();
                    throw e;
                }
            }
            plugins.forEach(p -> p.afterExecuteOperationTransaction(new AfterOperationArgs(validObjs)));
            result.setSuccess(!result.hasError());
        } catch (RuntimeException e) {
            result.getSuccessPkIds().clear();
            result.setSuccess(false);
            addMessage(result, e.getMessage() == null ? e.toString() : e.getMessage(), ErrorLevel.Error);
        } finally {
            ReturnOperationArgs ret = new ReturnOperationArgs(result);
            plugins.forEach(p -> p.onReturnOperation(ret));
        }
        return result;
    }

    private static List<ExtendedDataEntity> validate(List<AbstractValidator> validators, DynamicObject[] dataEntities,
            OperateOption option, OperationResult result) {
        ExtendedDataEntity[] all = new ExtendedDataEntity[dataEntities.length];
        for (int i = 0; i < dataEntities.length; i++) {
            all[i] = new ExtendedDataEntity(dataEntities[i]);
        }
        Set<ExtendedDataEntity> invalid = new HashSet<>();
        for (AbstractValidator validator : validators) {
            validator.initializeConfiguration();
            validator.setOption(option);
            validator.setDataEntities(all);
            validator.validate();
            for (Object[] message : validator.getMessages()) {
                OperateErrorInfo info = (OperateErrorInfo) message[1];
                result.addErrorInfo(info);
                if (info.getLevel() == ErrorLevel.Error) {
                    invalid.add((ExtendedDataEntity) message[0]);
                }
            }
        }
        List<ExtendedDataEntity> valid = new ArrayList<>();
        for (ExtendedDataEntity entity : all) {
            if (!invalid.contains(entity)) {
                valid.add(entity);
            }
        }
        return valid;
    }

    private static void act(String opType, MainEntityType type, DynamicObject[] objs) {
        for (DynamicObject obj : objs) {
            switch (opType) {
                case "save":
                    Storage.save(obj);
                    break;
                case "delete":
                    Storage.delete(type, obj.getPkValue());
                    break;
                case "enable":
                case "disable":
                    String enable = "enable".equals(opType) ? "1" : "0";
                    obj.set("enable", enable);
                    DB.execute(DBRoute.of("fi"), "UPDATE " + type.getAlias() + " SET fenable = ? WHERE fid = ?", enable, obj.getPkValue());
                    if ("disable".equals(opType) && type.getProperty("disabler") != null) {
                        DB.execute(DBRoute.of("fi"), "UPDATE " + type.getAlias() + " SET fdisablerid = ?, fdisabledate = ? WHERE fid = ?",
                                RequestContext.get().getCurrUserId(), new Timestamp(System.currentTimeMillis()), obj.getPkValue());
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private static void addMessage(OperationResult result, String message, ErrorLevel level) {
        OperateErrorInfo info = new OperateErrorInfo();
        info.setMessage(message);
        info.setLevel(level);
        result.addErrorInfo(info);
    }

    private static List<Object> list(JSONObject definition, String key) {
        JSONArray names = definition == null ? null : definition.getJSONArray(key);
        return names == null ? new ArrayList<>() : names;
    }

    private static Object newInstance(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot make " + className, e);
        }
    }
}
