/* Stand-in for the platform's operation web API: turns imported rows into records and runs its operation on each. */
package kd.bos.form.operate.webapi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportData;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class AbstractOperateWebApi {
    private String operationNumber = "save";

    public String getOperationNumber() {
        return operationNumber;
    }

    public void setOperationNumber(String operationNumber) {
        this.operationNumber = operationNumber;
    }

    /** The record that an imported row stands for: a new one, with refs found by number. */
    protected DynamicObject getDataEntity(MainEntityType type, JSONObject data) {
        return ImportData.fill(new DynamicObject(type), data);
    }

    /** Runs the operation on each row alone; counts and logs the outcome of each. */
    public ApiResult execute(MainEntityType type, List<ImportBillData> rows, ImportLogger logger, OperateOption option) {
        ApiResult result = new ApiResult();
        result.setSuccess(true);
        List<Object> data = new ArrayList<>();
        StringBuilder messages = new StringBuilder();
        for (ImportBillData row : rows) {
            DynamicObject obj = getDataEntity(type, row.getData());
            OperationResult opResult = OperationServiceHelper.executeOperate(operationNumber, type.getName(), new DynamicObject[]{obj}, option);
            if (opResult.isSuccess()) {
                logger.setSuccess(logger.getSuccess() + 1);
                Map<String, Object> saved = new HashMap<>();
                saved.put("id", obj.getPkValue());
                data.add(saved);
            } else {
                logger.setFailed(logger.getFailed() + 1);
                opResult.getMessages().forEach(m -> logger.log(row.getStartIndex(), m));
                messages.append(String.join(";", opResult.getMessages()));
                result.setSuccess(false);
            }
        }
        result.setMessage(messages.toString());
        result.setData(data);
        return result;
    }
}
