/*
 * Enables accounts along with every descendant created in the subordinate orgs of each account's
 * creating org. beginOperationTransaction reloads each selected account and gets its own id plus
 * descendant ids from getAllSubAccts. It stores the merged set in accountIds and passes it to
 * enabledAccount, which sets enable to "1" in one write. Two validators run first. checkOriAccount
 * tests the master accounts of the given packages, and checkParentAccount cancels a
 * BeforeOperationArgs when disabled parents remain.
 */
package kd.fi.bd.opplugin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.form.plugin.bdctrl.BaseDataEnableValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.bd.util.AccountUtils;

/**
 * <p>会计科目-启用插件</p>
 */
public class AccountViewEnablePlugin extends AbstractOperationServicePlugIn {

    /**
     * Holds the ids enabled by the latest transaction; each call replaces it.
     */
    private HashSet<Object> accountIds;

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Loads these fields into the data packages; masterid, longnumber and accounttable feed
        // the master check, the descendant query and the parent lookup.
        e.getFieldKeys().add("parent");
        e.getFieldKeys().add("disabler");//禁用人
        e.getFieldKeys().add("disabledate");//禁用日期
        e.getFieldKeys().add("masterid");
        e.getFieldKeys().add("createorg");
        e.getFieldKeys().add("longnumber");
        e.getFieldKeys().add("accounttable");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        BaseDataEnableValidator validator = new BaseDataEnableValidator();
        String entityKey = billEntityType.getName();
        validator.setEntityKey(entityKey);
        e.addValidator(validator);
        // Both validators are added after those from the base class.
        e.addValidator(new AccountViewEnableValidator());
    }
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        checkParentAccount(e);
    }
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        List<Object> subAcctList = new ArrayList<>();
        for(DynamicObject object : e.getDataEntities()) {
            //根据id查询对应的操作组织
            Long accountId = object.getLong("id");
            // Unlike the disable plugin, the account is loaded fresh, not from cache.
            DynamicObject accountObj = BusinessDataServiceHelper.loadSingle(accountId,"bd_accountview");
            Long userOrgId = accountObj.getLong("createorg_id");
            subAcctList.addAll(getAllSubAccts(accountObj, userOrgId));
        }
        // The set removes duplicates, as when a parent and its child are both selected and the
        // child's id comes back from both queries.
        accountIds = subAcctList.stream().collect(Collectors.toCollection(HashSet::new));
        enabledAccount(accountIds);
    }

    protected List<Object> getAllSubAccts(DynamicObject curAcct, long curOrgId) {
        List<Long> paramOrg = new ArrayList<>();
        paramOrg.add(curOrgId);
        List<Long> orgIds = OrgUnitServiceHelper.getAllSubordinateOrgs("10", paramOrg, true);
        QFilter qnumber = new QFilter("longnumber", "like", curAcct.get("longnumber") + "\\_%");
        // The equality branch adds the account itself: for longnumber 1001 both 1001 and 1001_01
        // match.
        qnumber.or("longnumber", "=", curAcct.get("longnumber"));
        QFilter qaccttable = new QFilter("accounttable", "=", curAcct.get("accounttable.id"));
        // Only accounts in the same table created by orgs from getAllSubordinateOrgs are returned.
        QFilter qorg = new QFilter("createorg", "in", orgIds);
        return QueryServiceHelper.queryPrimaryKeys("bd_accountview", new QFilter[]{qorg, qaccttable, qnumber}, null, -1);
    }

    /**
     * 启用科目及后代科目
     * @param objectHashSet 启用的科目Ids (当前科目及其后代科目Ids)
     */
    private void enabledAccount(HashSet<Object> objectHashSet) {
        DynamicObject[] accList = BusinessDataServiceHelper.load(objectHashSet.toArray(new Long[0]), EntityMetadataCache.getDataEntityType("bd_accountview"));
        List<DynamicObject> recordList = new ArrayList(accList.length);
        for(DynamicObject entity : accList) {
            // Only enable changes; disabler and disable date keep their values.
            entity.set("enable", "1");
            recordList.add(entity);
        }
        BusinessDataWriter.update(EntityMetadataCache.getDataEntityType("bd_accountview"), recordList.toArray(new DynamicObject[0]));
        this.operationResult.setSuccess(true);
    }


    /**
     * 校验原始科目禁用
     * @param entityID 当前单据标识
     * @param objs 当前单据数据包
     * @return 原始科目是否均已启用
     */
    private boolean checkOriAccount(String entityID, DynamicObject[] objs) {
        // Only accounts whose masterid differs from their own id add a master id; an account that
        // is its own master is not checked.
        HashSet<Long> idSet = new HashSet<>();
        boolean flag = true;
        for (DynamicObject obj : objs) {
            long masterId = obj.getLong("masterid");
            long id = obj.getLong("id");
            if(id != masterId) {
                idSet.add(masterId);
            }
        }
        DynamicObject[] loadObjList = BusinessDataServiceHelper.load(entityID,
                "enable,disabler,disabledate", new QFilter[]{new QFilter("id","in",idSet)});

        // Any loaded master still disabled makes the result false; with no masters to check, it
        // stays true.
        for (DynamicObject loadObj : loadObjList) {
            if (!loadObj.getBoolean("enable")) {
                flag = false;
                break;
            }
        }
        return flag;
    }
    private void checkParentAccount(BeforeOperationArgs e) {
        // Finds the disabled parent of each account, drops parents that are in the same batch, and
        // cancels the operation if any remain.
        HashSet<Long> diffIds = new HashSet<>();
        HashSet<Long> parentIdSet = new HashSet<>();
        HashSet<Long> thisObjIds = new HashSet<>();

        for (DynamicObject obj : e.getDataEntities()) {
            thisObjIds.add(obj.getLong("id"));
            DynamicObject account = queryParentAccountByNum(obj);
            if(account != null) {
                parentIdSet.add(account.getLong("id"));
            }

        }
        if(parentIdSet.size() > 0) {
            for(Long parentId : parentIdSet) {
                // A parent that is itself in this batch is left out, so selecting 1001 and 1001_01
                // together does not cancel.
                if(!thisObjIds.contains(parentId)) {
                    diffIds.add(parentId);
                }
            }
        }
        // 要启用的科目的上级科目
        if (!diffIds.isEmpty()) {
            StringBuilder accountNumber = new StringBuilder();
            DynamicObject[] dyList = BusinessDataServiceHelper.load(diffIds.toArray(new Long[0]), EntityMetadataCache.getDataEntityType("bd_accountview"));
            for(DynamicObject dy : dyList) {
                // Each parent number is wrapped in 【】 and followed by a comma, as in
                // 【1001】,【2001】, which fills the %s of the message.
                accountNumber.append("【");
                accountNumber.append(dy.getString("number"));
                accountNumber.append("】,");
            }
            // Cancels the operation with the list of parent numbers.
            e.cancel = true;
            e.setCancelMessage(String.format(ResManager.loadKDString("有未启用的上级科目%s请先启用上级科目。", "BaseDataEnablePlugin_0", "bos-form-business"), accountNumber));
        }
    }
    private DynamicObject queryParentAccountByNum(DynamicObject curAcct){
        // 创建组织
        Long orgId = curAcct.getLong("createorg_id");
        String longNum = curAcct.getString("longnumber");
        // A longnumber without an underscore gives null, and no parent is searched.
        int index = longNum.lastIndexOf("_");
        if(index < 0) {
            return null;
        }
        // 上级科目长编码
        String parentNumber = longNum.substring(0, longNum.lastIndexOf("_"));
        QFilter qaccttable = new QFilter("accounttable", "=", curAcct.get("accounttable.id"));
        QFilter qparentNumber = new QFilter("longnumber", "=", parentNumber);
        // Only a parent with enable "0" is returned, so an enabled parent reaches the caller as
        // null, the same as no parent.
        QFilter qenabled = new QFilter("enable", "=", "0");
        QFilter orgfilter = AccountUtils.getBaseDataFilter(orgId);
        return BusinessDataServiceHelper.loadSingle("bd_accountview","id", new QFilter[]{qaccttable,qparentNumber,qenabled,orgfilter});
    }

    /**
     * 原始科目未启用时不允许启用
     */
    class AccountViewEnableValidator extends AbstractValidator {
        @Override
        public void validate() {
            for (ExtendedDataEntity dataEntity : getDataEntities()) {
                if (!checkOriAccount(billEntityType.getName(), new DynamicObject[]{dataEntity.getDataEntity()})) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("原始科目未启用，请先启用原始科目。", "AccountViewEnableValidator_0", "fi-bd-opplugin"));
                }
            }
        }
    }
}
