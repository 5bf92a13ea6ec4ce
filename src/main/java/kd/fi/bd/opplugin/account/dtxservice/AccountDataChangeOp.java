/*
 * Notifies the in-memory computing data helper after account records change, once per affected
 * account table, so its cached data can be refreshed. The operation hook hands over the operation
 * result and the entities. The public static entry can also be called directly and does nothing
 * unless memory computing is enabled.
 */
package kd.fi.bd.opplugin.account.dtxservice;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.configuration.IMCConfig;
import kd.fi.bd.interfaces.service.account.imc.InMemComputingDataHelper;

/**
 * 科目数据修改后，刷新内存计算服务缓存
 */
public class AccountDataChangeOp extends AbstractOperationServicePlugIn {

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        fireAccDataChange(getOperationResult(), dataEntities);
    }

    /**
     * 科目数据修改事件
     * 
     * @param dataEntities may be null
     */
    public static void fireAccDataChange(OperationResult operationResult, DynamicObject[] dataEntities) {
        if (IMCConfig.isEnableMemoryCal()) {
            // 科目数据变更事件原则上，要求参数 dataEntities 里面有可用数据，不过为了安全加了一个null判断
            List<Object> successPkIds = operationResult != null ? operationResult.getSuccessPkIds() : new ArrayList<>();
            // A null array is treated as empty, which leaves only the successful ids to resolve.
            if (dataEntities == null) {
                dataEntities = new DynamicObject[0];
            }
            fireAccDataChange(successPkIds, dataEntities);
        }
    }

    /**
     * 科目数据修改事件
     * 
     * @param successPkIds 操作成功的科目ID
     * @param dataEntities 可为空
     */
    static void fireAccDataChange(List<Object> successPkIds, DynamicObject[] dataEntities) {
        // Starts from the successful ids. An entity that carries an accounttable field gives its
        // table id directly and is dropped from the lookup; e.g. successes {1,2}, where entity 2
        // has table 10, leave only id 1 to query.
        Set<Object> accIds2Load = new HashSet<>(successPkIds);
        Set<Long> accTableIds = new HashSet<>();
        for (DynamicObject dataEntity : dataEntities) {
            // 源单带有科目表字段，记录下受影响的科目表ID，不用再查询一次科目数据；
            if (!dataEntity.getDataEntityType().getProperties().containsKey("accounttable")) {
                accIds2Load.add(dataEntity.getPkValue());
            } else {
                accIds2Load.remove(dataEntity.getPkValue());
                accTableIds.add(dataEntity.getLong("accounttable.id"));
            }
        }
        // Remaining ids are resolved to table ids through bd_accountview, and the set removes
        // duplicate tables so each is fired once.
        if (!accIds2Load.isEmpty()) {
            QueryServiceHelper
                .queryDataSet("AccountDataChangeOp#fireAccDataChange", "bd_accountview", "accounttable",
                    new QFilter("id", "in", accIds2Load).toArray(), null, -1)
                .forEach(r -> accTableIds.add(r.getLong("accounttable")));
        }
        accTableIds.forEach(InMemComputingDataHelper::fireAccDataChange);
    }

}
