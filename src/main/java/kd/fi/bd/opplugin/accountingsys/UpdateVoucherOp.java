/*
 * Pushes changed account settings into existing vouchers by calling the general ledger's
 * UpdateVoucherService within the operation transaction. The validator receives the shared
 * mutexAccountIds set. beginOperationTransaction packs each account's id, master id, table,
 * default assist values, start date and reconciliation flag into a JSON UpdateVoucherParam.
 * onReturnOperation releases the distributed lock and the account mutexes. The org and table ids
 * come from the operation option variables useorg and accounttable, which default to "0".
 */
package kd.fi.bd.opplugin.accountingsys;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.JSONUtils;
import kd.fi.bd.util.AccountDataMutexUtil;
import kd.fi.bd.util.xdb.FIXDBShardingHelper;

public class UpdateVoucherOp extends AbstractOperationServicePlugIn {



    /**
     * Shared by reference with UpdateVoucherValidator; whatever ids it holds when the operation
     * returns are released from the bd_accountview mutexes.
     */
    private Set<Long> mutexAccountIds =  new HashSet<>(16);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Loads the account and assist-entry fields that beginOperationTransaction and the two
        // helper methods read.
        List<String> fieldKeys = e.getFieldKeys();
        // 创建组织
        fieldKeys.add("createorg");
        // 科目master_id
        fieldKeys.add("masterid");
        // 辅助核算分录
        fieldKeys.add("checkitementry");
        // 科目所属科目表
        fieldKeys.add("accounttable");
        // 开始日期
        fieldKeys.add("startdate");
        // 结束日期
        fieldKeys.add("enddate");
        // 是否明细账
        fieldKeys.add("isleaf");
        // 辅助核算分录
        fieldKeys.add("checkitementry");
        // 类型
        fieldKeys.add("checkitementry.asstactitem");
        // 关联的业务对象名
        fieldKeys.add("checkitementry.asstactitem.flexfield");
        // 默认值
        fieldKeys.add("checkitementry.defaulid");
        // 值类型
        fieldKeys.add("checkitementry.asstactitem.valuetype");
        //对账
        fieldKeys.add("checkitementry.enaccheck");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // 此处将不会处理分库逻辑
        if (FIXDBShardingHelper.isDatabaseSharded("t_gl_voucher")) {
            throw new KDBizException(ResManager.loadKDString("凭证已启用水平分库，不允许更新凭证。", "UpdateVoucherOp_1", "fi-bd-opplugin"));
        }

        e.getValidators().add(new UpdateVoucherValidator(mutexAccountIds));
    }

    @Override
    public void onReturnOperation(ReturnOperationArgs e) {
        super.onReturnOperation(e);
        String useOrg = this.getOption().getVariableValue("useorg", "0");
        String accountTable = this.getOption().getVariableValue("accounttable", "0");
        // The key joins both option values with no separator; e.g. org 100 and table 200 give
        // fi/bd/updatevoucher/100200.
        String lockKey = "fi/bd/updatevoucher/" + useOrg + accountTable;

        // 解锁
        try (DLock lock = DLock.create(lockKey).fastMode()) {
            // 进行解锁操作
            lock.unlock();
        }
        // 批量释放排他锁
        AccountDataMutexUtil.batchRelease("bd_accountview", mutexAccountIds);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        UpdateVoucherParam param = new UpdateVoucherParam();

        String useOrg = this.getOption().getVariableValue("useorg", "0");
        // A non-numeric option value makes Long.parseLong throw; the "0" default parses to 0.
        long useOrgId = Long.parseLong(useOrg);
        String accountTable = this.getOption().getVariableValue("accounttable", "0");
        long accountTableId = Long.parseLong(accountTable);
        param.setOrg(useOrgId);
        param.setAccountTable(accountTableId);

        DynamicObject[] dataEntities = e.getDataEntities();
        // Keyed by master id; if two entities share a master id, the later one's id wins.
        HashMap<Long,Long> master2Id = new HashMap<>(dataEntities.length);
        Set<Long> accountIdSet = new HashSet<>(dataEntities.length);
        Set<Long> accountMasteridSet = new HashSet<>(dataEntities.length);

        for (DynamicObject dataEntity : dataEntities) {
            accountIdSet.add(dataEntity.getLong("id"));
            accountMasteridSet.add(dataEntity.getLong("masterid"));
            master2Id.put(dataEntity.getLong("masterid"),dataEntity.getLong("id"));
        }
        param.setAccountIdSet(accountIdSet);
        param.setMaster2Id(master2Id);
        param.setAccountMasteridSet(accountMasteridSet);

        List<AccountReplace> accountReplaces = param.getAccounts();
        if (accountReplaces == null) {
            accountReplaces = new ArrayList<>(dataEntities.length);
            param.setAccounts(accountReplaces);
        }
        // Adds one AccountReplace per entity, in entity order, with the defaults from
        // getDefaultAssgrp and the flag from isReci.
        for (DynamicObject account : dataEntities) {
            Map<String,Object> defaultAssgrp = getDefaultAssgrp(account);
            accountReplaces.add(
                    new AccountReplace(account.getLong("id"),
                            account.getLong("masterid"),
                            account.getLong("accounttable_id"),
                            defaultAssgrp,
                            account.getDate("startdate"),isReci(account)));
        }

        // 生成json，参数详情见 $UpdateVoucherParam
        String paramJson;
        // A serialisation failure becomes a KDBizException whose message includes
        // param.toString().
        try {
            paramJson = JSONUtils.toString(param);
        } catch (IOException ex) {
            throw new KDBizException(
                    ex.getCause(),
                    new ErrorCode("", String.format(ResManager.loadKDString("参数转化失败：%s", "UpdateVoucherOp_0", "fi-bd-opplugin"), param.toString())));
        }
        // Runs inside the operation transaction, with the JSON string as the only argument.
        DispatchServiceHelper.invokeBizService("fi", "gl", "UpdateVoucherService", "updateVoucher", paramJson);
    }


    /**
     * Maps each assist entry's asstactitem.flexfield to its default value. A null or empty entry
     * list gives an empty map, and a repeated flexfield keeps the last entry's value.
     */
    private Map<String,Object> getDefaultAssgrp(DynamicObject account){
        DynamicObjectCollection assistEntries = account.getDynamicObjectCollection("checkitementry");
        if(assistEntries ==null || assistEntries.size()==0 ){
            return new HashMap<>(1);
        }
        Map<String,Object> assistMap = new HashMap<>(assistEntries.size());
        for (DynamicObject entry : assistEntries) {
            Object defaultval = entry.get("defaulid");
            // Defaults other than null or an empty string are parsed as Long, except when
            // valuetype is "3" (text), which keeps the raw value; e.g. "123" becomes 123L.
            if(defaultval!=null && !defaultval.equals("") && !entry.getString("asstactitem.valuetype").equals("3")){
                defaultval = Long.parseLong(entry.get("defaulid").toString());
            }
            assistMap.put(entry.getString("asstactitem.flexfield"),defaultval);
        }
        return assistMap;
    }


    /**
     * Returns true as soon as any assist entry has enaccheck set; no entries gives false.
     */
    private boolean isReci(DynamicObject account){
        DynamicObjectCollection assistEntries = account.getDynamicObjectCollection("checkitementry");
        if(assistEntries ==null || assistEntries.size()==0 ){
            return false;
        }
        for (DynamicObject entry : assistEntries) {
            if(entry.getBoolean("enaccheck")){
                return true;
            }
        }
        return false;
    }
}
