/*
 * Validates a save of an account-table mapping bill in three stages per entity. First it rejects
 * tables with common dimensions. Then it checks bill-level rules against the stored mapping
 * records, and the mapping entry rows against the accounts the use org can use. When those basic
 * checks pass and a mapping record has status D, it compares the saved rows with the stored
 * version. It then asks the service to restore the stored rows that differ, and records any
 * failure as an error plus an "op_report" option value.
 */
package kd.fi.bd.opplugin.accounttableref;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.bd.accounttableref.AccountTableRefCastUtils;
import kd.fi.bd.accounttableref.AccountTableRefOpService;
import kd.fi.bd.util.AccountUtils;
import kd.fi.bd.util.AccountVersionControlChecker;
import kd.fi.bd.util.QFBuilder;

/**
 * 科目表版本化 - 保存校验
 */
public class AccountTableRefSaveValidator extends AbstractValidator {
    /**
     * Separator used to join the row numbers in the duplicate-old-account message, e.g. rows 2 and
     * 5 become "2、5".
     */
    private static final String PAUSE = "、";

    private static final String[] CASH_ARG_FIELDS = {"iscash", "isbank", "iscashequivalent"};


    public static final String ID_SUFFIX = "_id";

    @Override
    public void validate() {
        ExtendedDataEntity[] extendedDataEntities = getDataEntities();
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            //1、已启用公共维度的科目表不允许做科目表版本化。
            unSupportComAssist(extendedDataEntity);

            //2、基础校验
            boolean singleValidate = singleValidate(extendedDataEntity);
            // Only the result of singleValidate gates the restore. An error added by
            // unSupportComAssist does not stop it.
            if (singleValidate) {

                //3、传入的数据与已生效的数据不一致时进行还原
                restore(extendedDataEntity);
            }
        }
    }

    /**
     * 已启用公共维度的科目表不允许做科目表版本化。
     * 新旧科目表的公共核算维度（comassistentry）不为0即视为已启用
     */
    private void unSupportComAssist(ExtendedDataEntity extendedDataEntity) {
        DynamicObject accountTableVersion = extendedDataEntity.getDataEntity();

        long oldAccountTableId = accountTableVersion.getLong("oldacttable.id");
        long newAccountTableId = accountTableVersion.getLong("newacttable.id");
        // Queries both tables in one call. If the two ids are equal, only one table is checked.
        DynamicObjectCollection accountTableDyns = QueryServiceHelper.query("bd_accounttable", "comassistentry", new QFilter[]{
                new QFilter("id", "in", new Long[]{oldAccountTableId, newAccountTableId})});
        for (DynamicObject accountTableDyn : accountTableDyns) {
            if (accountTableDyn.getLong("comassistentry") != 0) {
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("已启用公共维度的科目表不允许做科目表版本化。", "AccountTableRefSaveValidator_22", "fi-bd-opplugin"));
                // Returns after the first non-zero row so the message is added once per entity.
                return;
            }
        }


    }

    /**
     * 存在状态为D的版本化记录时，将与已生效数据不一致的行还原；还原失败时将报告写入操作选项
     */
    private void restore(ExtendedDataEntity extendedDataEntity) {
        DynamicObject newData = extendedDataEntity.getDataEntity();

        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("id", "=", extendedDataEntity.getBillPkId());
        // Loads the stored version of this bill by its primary key. It is used as the baseline for
        // detecting changed rows.
        DynamicObject originalData = BusinessDataServiceHelper.loadSingleFromCache("bd_accounttableref", qfBuilder.toArray());


        //判断当前单据是公有化还是个性化
        DynamicObject restoreData = null;
        boolean isPersonalized = false;// 是否个性化的
        long useOrgId = newData.getLong("useorg_id");
        long createOrgId = newData.getLong("createorg_id");
        // Treats the bill as personalized when the use org differs from the create org. The record
        // lookup is then narrowed to that org.
        if (useOrgId != createOrgId) {
            isPersonalized = true;
            //个性化
            qfBuilder.clear();
            qfBuilder.add("org", "=", useOrgId);
            qfBuilder.add("accountref", "=", extendedDataEntity.getBillPkId());
            qfBuilder.add("enablestatus", "=", "D");
            //C：已启用，D：已停啟用
            if (QueryServiceHelper.exists("bd_accttabref_record", qfBuilder.toArray())) {
                // A comparison is only possible when a stored version exists.
                if (!Objects.isNull(originalData)) {
                    restoreData = getChangeData(originalData, newData);
                }
            }
        } else {
            qfBuilder.clear();
            qfBuilder.add("accountref", "=", extendedDataEntity.getBillPkId());
            qfBuilder.add("enablestatus", "=", "D");
            if (QueryServiceHelper.exists("bd_accttabref_record", qfBuilder.toArray())) {
                restoreData = getChangeData(originalData, newData);
            }
        }


        // restoreData is the stored version returned by getChangeData, with its rows marked
        // through "ischange".
        if (null != restoreData) {
            //存在变化行时才进行还原
            boolean isEntryChange = restoreData.getDynamicObjectCollection("mappingentry").stream().anyMatch(x -> x.getBoolean("ischange"));
            if (isEntryChange){
                // item1 reports success. On failure, item2 is turned into text and kept as the
                // "op_report" option variable, which later stages of the same operation can read.
                Tuple<Boolean, Object> restoreResult = AccountTableRefOpService.restoreAfterSave(restoreData, useOrgId, isPersonalized);

                boolean isSuccess = restoreResult.item1;
                if (!isSuccess) {
                    this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("还原已启用的数据失败。", "AccountTableRefSaveValidator_19", "fi-bd-opplugin"));
                    getOption().setVariableValue("op_report", restoreResult.item2.toString());

                }
            }
        }
    }

    /**
     * Used only by getChangeData, which logs the changed row numbers at error level.
     */
    private static Log LOGGER = LogFactory.getLog(AccountTableRefSaveValidator.class);

    /**
     * 判断与已生效的数据是否一致，标记变化的行
     * 当对照关系中科目与已生效的科目不一致时（同一旧科目下新科目发生变化），需要进行还原；
     * 当目标科目表发生变化时，所有行均需要还原。
     *
     * @return 已生效的数据（带变化标记）
     */
    private DynamicObject getChangeData(DynamicObject oldData, DynamicObject newData) {
        StringBuilder logBuilder = new StringBuilder();
        logBuilder.append("AccountTableRef_ReStore rows：");

        // Mutates and returns the stored object itself rather than a copy. With an unchanged
        // target table, only stored rows whose old-to-new pair no longer appears in the new data
        // are flagged.
        long oldDataNewAccountTableId = oldData.getLong("newacttable_id");
        long newDataNewAccountTableId = newData.getLong("newacttable_id");
        boolean doLog = false;
        if (oldDataNewAccountTableId == newDataNewAccountTableId) {
            // Maps each old account to its new account in the new data. When an old account
            // appears on several rows, the last row's new account wins.
            Map<Long, Long> newDataOldIdAndNewId = newData.getDynamicObjectCollection("mappingentry").stream()
                    .collect(Collectors.toMap(x -> x.getLong("oldaccount_id"),
                            x -> x.getLong("newaccount_id"),
                            (oldVal, newVal) -> newVal));

            DynamicObjectCollection mappingEntries = oldData.getDynamicObjectCollection("mappingentry");
            oldData.set("isentrychange", false);
            for (DynamicObject entry : mappingEntries) {
                // remove(key, value) succeeds only when both match, and it consumes the entry. A
                // second stored row with the same pair is therefore flagged too. Example: stored
                // rows 1→10 (seq 1) and 2→20 (seq 2) against new rows 1→10 and 2→30 flag only seq
                // 2, logging "AccountTableRef_ReStore rows：2,". Rows that exist only in the new
                // data are never flagged.
                if (!newDataOldIdAndNewId.remove(entry.getLong("oldaccount_id"), entry.getLong("newaccount_id"))) {
                    doLog = true;
                    entry.set("ischange", true);
                    logBuilder.append(entry.getInt("seq"));
                    logBuilder.append(",");
                }
            }
        } else {
            //目标科目表变化，所有行均视为变化
            oldData.set("isentrychange", true);
            logBuilder.append("all rows");
            doLog = true;
            DynamicObjectCollection mappingEntries = oldData.getDynamicObjectCollection("mappingentry");
            for (DynamicObject entry : mappingEntries) {
                entry.set("ischange", true);
            }
        }
        // Logs only when at least one row was flagged or the target table changed.
        if (doLog) {
            LOGGER.error(logBuilder.toString());
        }


        return oldData;
    }

    /**
     * @return true : 校验通过，false: 校验失败
     */
    private boolean singleValidate(ExtendedDataEntity extendedDataEntity) {
        //前置校验是否有已启用的科目表版本化单据，不允许修改
        QFBuilder qfBuilder = new QFBuilder();
        // Any mapping record with status C for this bill blocks every other check.
        qfBuilder.add("accountref", "=", extendedDataEntity.getBillPkId());
        qfBuilder.add("enablestatus", "=", "C");
        if (QueryServiceHelper.exists("bd_accttabref_record", qfBuilder.toArray())) {
            this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("启用科目表版本化后，请先反启用再进行修改。", "AccountTableRefSaveValidator_0", "fi-bd-opplugin"));
            return false;
        }

        DynamicObject accountTableRefDO = extendedDataEntity.getDataEntity();

        // Only control strategy "1" is accepted. Any other value, including null, fails.
        if (!"1".equals(accountTableRefDO.getString("ctrlstrategy"))) {
            this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("请修改当前组织的控制策略为逐级分配。", "AccountTableRefSaveValidator_18", "fi-bd-opplugin"));
            return false;
        }
        //源科目表与目标科目表不能相同
        long oldAccountTableId = accountTableRefDO.getLong("oldacttable_id");
        long newAccountTableId = accountTableRefDO.getLong("newacttable_id");
        if (oldAccountTableId == newAccountTableId) {
            this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("源科目表与目标科目表相同。", "AccountTableRefSaveValidator_1", "fi-bd-opplugin"));
            return false;
        }

        // 当前源科目表与目标科目表的对照关系已存在，无法保存。
        qfBuilder.clear();
        // Looks for another bill with the same source and target pair, visible to the use org
        // through the base-data filter. The bill's own id is excluded, so re-saving it does not
        // clash.
        qfBuilder.add("newacttable", "=", accountTableRefDO.getLong("newacttable_id"));
        qfBuilder.add("oldacttable", "=", oldAccountTableId);
        qfBuilder.add("id", "!=", extendedDataEntity.getBillPkId());
        qfBuilder.add(BaseDataServiceHelper.getBaseDataFilter("bd_accounttableref", accountTableRefDO.getLong("useorg_id")));
        if (QueryServiceHelper.exists("bd_accounttableref", qfBuilder.toArray())) {
            this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("当前源科目表与目标科目表的对照关系已存在，无法保存。", "AccountTableRefSaveValidator_2", "fi-bd-opplugin"));
            return false;
        }


        long id = accountTableRefDO.getLong("id");
        long masterId = accountTableRefDO.getLong("masterid");
        long useOrgId = accountTableRefDO.getLong("useorg_id");
        long createOrgId = accountTableRefDO.getLong("createorg_id");


        // 个性化数据或非主数据
        if (useOrgId != createOrgId || id != masterId) {
            if (useOrgId != createOrgId) {
                // 启用科目表版本化后，请先反启用后再进行个性化。
                qfBuilder.clear();
                // Matches records of this org on any bill sharing the master id, with any status
                // other than D.
                qfBuilder.add("org", "=", accountTableRefDO.getLong("useorg_id"));
                qfBuilder.add("accountref.masterId", "=", masterId);
                qfBuilder.add("enablestatus", "!=", "D");
                if (QueryServiceHelper.exists("bd_accttabref_record", qfBuilder.toArray())) {
                    this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("已启用科目表版本化，请先反启用后再进行个性化。", "AccountTableRefSaveValidator_3", "fi-bd-opplugin"));
                    return false;
                }
            }

            //个性化数据不允许修改源科目表
            qfBuilder.clear();
            qfBuilder.add("id", "=", masterId);
            // Loads the master bill. When none is found, the source-table comparison is skipped
            // and only the entry rows are validated.
            DynamicObject originalData = BusinessDataServiceHelper.loadSingleFromCache("bd_accounttableref", qfBuilder.toArray());
            if (Objects.isNull(originalData)) {
                return validateAccountMappingEntries(extendedDataEntity);
            }

            // The source table must equal the master's. The target table may differ.
            if (oldAccountTableId != originalData.getLong("oldacttable_id")) {
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("个性化数据不能修改源科目。", "AccountTableRefSaveValidator_4", "fi-bd-opplugin"));
                return false;
            }
        }

        // Master bills of their own create org reach here directly, after passing the bill-level
        // checks.
        return validateAccountMappingEntries(extendedDataEntity);
    }

    /**
     * 科目映射关系分录
     */
    private boolean validateAccountMappingEntries(ExtendedDataEntity extendedDataEntity) {
        DynamicObject accountTableRefDO = extendedDataEntity.getDataEntity();
        long orgId = accountTableRefDO.getLong("useorg_id");
        boolean checkAccountType = accountTableRefDO.getBoolean("checkaccounttype");
        DynamicObjectCollection mappingEntries = accountTableRefDO.getDynamicObjectCollection("mappingentry");
        // Groups row seq numbers by old account id, skipping rows without an old account. Each
        // group larger than one produces one duplicate message listing its rows.
        Map<Long, List<Integer>> id2rows = mappingEntries.stream().filter(x -> (null != x) && (null != x.getDynamicObject("oldaccount")))
                .collect(Collectors.groupingBy(x -> x.getDynamicObject("oldaccount").getLong("id"),
                        Collectors.mapping(x -> x.getInt("seq"), Collectors.toList())));
        List<String> errorMsgs = id2rows.values().stream().filter(x -> x.size() > 1)
                .map(x -> String.format(ResManager.loadKDString("分录中第%s行旧科目重复。", "AccountTableRefSaveValidator_5", "fi-bd-opplugin"), StringUtils.join(x.toArray(), PAUSE)))
                .collect(Collectors.toList());
        long oldAccountTableId = accountTableRefDO.getLong("oldacttable_id");
        long newAccountTableId = accountTableRefDO.getLong("newacttable_id");
        // Both sets hold the account ids available to the use org in each table as of the enable
        // date.
        Set<Long> orgOldAccountIds = AccountUtils.getAccountIdSet(orgId, oldAccountTableId, accountTableRefDO.getDate("enabledate"), null);
        Set<Long> orgNewAccountIds = AccountUtils.getAccountIdSet(orgId, newAccountTableId, accountTableRefDO.getDate("enabledate"), null);
        for (DynamicObject row : mappingEntries) {
            DynamicObject oldAccount = row.getDynamicObject("oldaccount");
            DynamicObject newAccount = row.getDynamicObject("newaccount");
            if (Objects.isNull(oldAccount)) {
                continue;
            }
            // remove consumes the id. A later row repeating the same old account therefore also
            // gets the "not available" message, besides the duplicate message.
            if (!orgOldAccountIds.remove(oldAccount.getLong("id"))) {
                errorMsgs.add(String.format(ResManager.loadKDString("分录中源科目（%s）当前组织不可用。", "AccountTableRefSaveValidator_7", "fi-bd-opplugin"), AccountTableRefCastUtils.getAccountInfo(oldAccount)));
                continue;
            }

            // A row without a target account passes once its source is available.
            if (Objects.isNull(newAccount)) {
                continue;
            }

            // contains, not remove, so one target account may serve several rows.
            if (!orgNewAccountIds.contains(newAccount.getLong("id"))) {
                errorMsgs.add(String.format(ResManager.loadKDString("分录中目标科目（%s）当前组织不可用。", "AccountTableRefSaveValidator_9", "fi-bd-opplugin"), AccountTableRefCastUtils.getAccountInfo(newAccount)));
                continue;
            }

            // 明细类型不一致校验 【源科目为明细科目，目标科目必须也是明细科目】
            boolean oldIsLeaf = oldAccount.getBoolean("isleaf");
            boolean newIsLeaf = newAccount.getBoolean("isleaf");
            // Only a leaf source paired with a non-leaf target fails. A non-leaf source may map to
            // a leaf target.
            if (oldIsLeaf && !newIsLeaf) {
                errorMsgs.add(String.format(ResManager.loadKDString("分录中目标科目（%1$s）与源科目（%2$s）明细类型不一致。", "AccountTableRefSaveValidator_10", "fi-bd-opplugin"),
                        AccountTableRefCastUtils.getAccountInfo(newAccount), AccountTableRefCastUtils.getAccountInfo(oldAccount)));
                continue;
            }

            // 校验会计科目类型（由参数“检查会计科目类型”控制）
            if (checkAccountType) {
                long oldAccountTypeId = oldAccount.getLong("accounttype_id");
                long newAccountTypeId = newAccount.getLong("accounttype_id");
                // Loads both account types for each row. If either type is missing, or the two
                // "accounttype" values differ, the row fails. No continue follows, so the currency
                // check still runs after a type error.
                Map<Object, DynamicObject> types = BusinessDataServiceHelper.loadFromCache("bd_accounttype", "accounttype",
                        new QFilter("id", "in", new Long[]{oldAccountTypeId, newAccountTypeId}).toArray());
                DynamicObject oldType = types.get(oldAccountTypeId);
                DynamicObject newType = types.get(newAccountTypeId);
                if (oldType == null || newType == null || !oldType.getString("accounttype").equals(newType.getString("accounttype"))) {
                    errorMsgs.add(String.format(ResManager.loadKDString("分录中目标科目（%1$s）与源科目（%2$s）科目类型不一致。", "AccountTableRefSaveValidator_12", "fi-bd-opplugin"), AccountTableRefCastUtils.getAccountInfo(newAccount), AccountTableRefCastUtils.getAccountInfo(oldAccount)));
                }
            }



            // A true result means the target's currency scope does not cover the source's, and the
            // row fails.
            if (AccountVersionControlChecker.accountCurrencyControlCheck(oldAccount, newAccount)) {
                errorMsgs.add(String.format(ResManager.loadKDString("分录中目标科目（%1$s）币种核算范围未包含源科目（%2$s）币种核算范围。", "AccountTableRefSaveValidator_23", "fi-bd-opplugin"), AccountTableRefCastUtils.getAccountInfo(newAccount), AccountTableRefCastUtils.getAccountInfo(oldAccount)));
                continue;
            }

            // 逻辑校验：辅助核算组下同类型的核算维度不允许重复设置
            long count = row.getDynamicObjectCollection("assgrpentry").stream().collect(
                    Collectors.groupingBy(x -> x.getLong("assisttype_id")))
                    .values().stream().filter(x -> x.size() > 1).count();
            if (count > 0) {
                errorMsgs.add(String.format(ResManager.loadKDString("分录中源科目（%s）核算维度设置重复。", "AccountTableRefSaveValidator_21", "fi-bd-opplugin"), AccountTableRefCastUtils.getAccountInfo(oldAccount)));
            }
        }

        // Errors are collected first and added together, so all row problems of an entity are
        // reported in one pass.
        for (String errorMsg : errorMsgs) {
            this.addErrorMessage(extendedDataEntity, errorMsg);
        }
        // True only when no duplicate or row error was found. The restore step depends on this.
        return errorMsgs.isEmpty();
    }

    /**
     * Only delegates to the base implementation.
     */
    @Override
    protected void addErrorMessage(ExtendedDataEntity dataEntity, String content) {
        super.addErrorMessage(dataEntity, content);
    }


}
