/*
 * Disables accounts inside the operation's transaction, together with their descendants and
 * same-numbered accounts. beginOperationTransaction collects ids for each selected account from
 * getAllSubAccts and getAccountByMasterId. It merges them into one set, and disabledSubAccount
 * marks every one disabled in a single write. Extra fields are requested in onPreparePropertys,
 * and the base-data disable validator runs before the transaction.
 */
package kd.fi.bd.opplugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.form.plugin.bdctrl.BaseDataDisableValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.bd.util.ContextUtil;

/**
 * <p>会计科目-禁用插件</p>
 */
public class AccountViewDisablePlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Asks the platform to load these fields into the operation's data packages.
        e.getFieldKeys().add("isleaf");//是否末级
        e.getFieldKeys().add("disabler");//禁用人
        e.getFieldKeys().add("disabledate");//禁用日期
        e.getFieldKeys().add("createorg");//创建组织
    }
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Bound to whichever entity this plugin runs on, not to a fixed key.
        BaseDataDisableValidator validator =new BaseDataDisableValidator();
        String entityKey = billEntityType.getName();
        validator.setEntityKey(entityKey);
        e.addValidator(validator);
    }
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        List<Object> accountList = new ArrayList<>();

        for(DynamicObject object : e.getDataEntities()) {
            //根据id查询对应的操作组织
            Long accountId = object.getLong("id");

            // The account is reread from cache by id to get its creating org, longnumber and
            // account table.
            DynamicObject accountObj = BusinessDataServiceHelper.loadSingleFromCache(accountId, "bd_accountview");
            Long userOrgId = accountObj.getLong("createorg_id");

            accountList.addAll(getAllSubAccts(accountObj, userOrgId));
            accountList.addAll(getAccountByMasterId(accountObj)); //多组织
        }
        // The set drops ids found by both queries or under several selected accounts, such as a
        // parent and its child selected together.
        HashSet<Object> accountIds = accountList.stream().collect(Collectors.toCollection(HashSet::new));
        disabledSubAccount(accountIds);
    }

    /**
     *根据原始科目，去获取下级科目
     * @param curAcct 科目
     * @param curOrgId 组织
     * @return 科目id
     */
    protected List<Object> getAllSubAccts(DynamicObject curAcct, long curOrgId) {
        List<Long> paramOrg = new ArrayList<>();
        paramOrg.add(curOrgId);
        List<Long> orgIds = OrgUnitServiceHelper.getAllSubordinateOrgs("10", paramOrg, true);
        // The pattern is the longnumber followed by \_%, so 1001 gives 1001\_%, which matches
        // 1001_01 and 1001_01_02 but not 1001 itself; the selected account is not returned here.
        QFilter qnumber = new QFilter("longnumber", "like", curAcct.get("longnumber") + "\\_%");
        QFilter qaccttable = new QFilter("accounttable", "=", curAcct.get("accounttable.id"));
        // Only descendants in the same table whose creating org is among those returned by
        // getAllSubordinateOrgs for the account's creating org are included.
        QFilter qorg = new QFilter("createorg", "in", orgIds);
        return QueryServiceHelper.queryPrimaryKeys("bd_accountview", new QFilter[]{qorg, qaccttable, qnumber}, null, -1);
    }


    /**
     * 根据原始科目获取多组织所有科目
     * @param accountObj 原始科目
     * @return 科目id
     */
    private List<Object> getAccountByMasterId(DynamicObject accountObj) {
        QFilter qaccttable = new QFilter("accounttable", "=", accountObj.getLong("accounttable_id"));
        QFilter qlevel = new QFilter("level", "=", accountObj.getLong("level"));
        QFilter qnumber = new QFilter("number", "=", accountObj.getString("number"));
        // The org comes from the operation option createOrg, defaulting to "0", not from the
        // account; the account itself is disabled only when its table, level, number and this org
        // all match.
        String useorg = getOption().getVariableValue("createOrg", "0");
        QFilter qcreateorg = new QFilter("createorg_id","=",Long.valueOf(useorg));
        return QueryServiceHelper.queryPrimaryKeys("bd_accountview", new QFilter[]{qaccttable, qlevel, qnumber, qcreateorg}, null, -1);
    }

    /**
     * 禁用科目及后代科目
     * @param objectHashSet 禁用的科目Ids (当前科目及其后代科目Ids)
     */
    private void disabledSubAccount(HashSet<Object> objectHashSet) {
        DynamicObject[] accList = BusinessDataServiceHelper.load(objectHashSet.toArray(new Long[0]), EntityMetadataCache.getDataEntityType("bd_accountview"));
        List<DynamicObject> recordList = new ArrayList(accList.length);
        for(DynamicObject entity : accList) {
            // Each record gets enable "0", the current time as disable date and the current user
            // as disabler, and all are written in one update.
            entity.set("enable", "0");
            entity.set("disabledate", new Date());
            entity.set("disabler", Long.valueOf(ContextUtil.getUserId()));
            recordList.add(entity);
        }
        BusinessDataWriter.update(EntityMetadataCache.getDataEntityType("bd_accountview"), recordList.toArray(new DynamicObject[0]));
        this.operationResult.setSuccess(true);
    }


}
