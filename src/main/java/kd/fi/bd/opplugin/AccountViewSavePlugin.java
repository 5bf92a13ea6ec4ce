/*
 * Saves account records (bd_accountview) and, when an edit touches a stored record, turns it into
 * versioned or per-organization customized copies instead of a plain update. onAddValidators first
 * normalizes hidden flags, long number and full name, then may add a lock validator whose acquired
 * locks are kept in the shared networkMutexLocks map and released in onReturnOperation.
 * beforeExecuteOperationTransaction takes edited records that need versioning or customization out
 * of the valid list, builds their copies through the per-operation AccountOpContext, and saves
 * them in a separate transaction. beginOperationTransaction covers what is left: full-name
 * cascades for plain edits, and version records for new accounts under leaf parents. Both phases
 * end with saveCustAndVersAccounts, which persists what the context queued and builds assignment
 * parameters, and afterHandleVersionedNoTx, which registers an asynchronous distributed
 * transaction for references.
 */
package kd.fi.bd.opplugin;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.plugin.bdctrl.BaseDataSavePlugin;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.DataMutex;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bd.account.IgnoreIntegrationContext;
import kd.fi.bd.accounttableref.AccountTableRefServiceParam;
import kd.fi.bd.business.BDGLServiceFactory;
import kd.fi.bd.enums.IntegrateSource;
import kd.fi.bd.interfaces.service.ctsy.CtsyCommonService;
import kd.fi.bd.opplugin.account.dtxservice.AccountDataChangeOp;
import kd.fi.bd.util.AccountUtils;
import kd.fi.bd.util.AccountVersionOpVars;
import kd.fi.bd.util.AccountVersionPersonalizeUtil;
import kd.fi.bd.util.AccountVersionUtil;
import kd.fi.bd.util.BDUtil;
import kd.fi.bd.util.BatchProcessUtil;
import kd.fi.bd.util.BillParamUtil;
import kd.fi.bd.util.BizHappenUtils;
import kd.fi.bd.util.DebugTrace;

/**
 * 会计科目保存插件：界面修改、新增、保存之后，自动进行版本化的操作。
 */

public class AccountViewSavePlugin extends BaseDataSavePlugin {
    private static final Log log = LogFactory.getLog(AccountViewSavePlugin.class);

    /**
     * Used only to ask isCtsyEnabled, which decides whether saved records are
     * also run through the ctsy_assign operation.
     */
    private CtsyCommonService ctsyCommonService = (CtsyCommonService) BDGLServiceFactory
            .getService(CtsyCommonService.class);

    /**
     * 锁对象
     */
    private final Map<String, Boolean> networkMutexLocks = new ConcurrentHashMap<>(8);

    /**
     * Always returns null, whatever the entity or its database copy, so this hook adds no
     * field-rule message; the checks this save relies on come from the validators added in
     * onAddValidators.
     */
    @Override
    protected String checkFieldRule(ExtendedDataEntity dataEntity, DynamicObject obj, DynamicObject objFromDb) {
        return null;
    }

    /**
     * 添加错误信息
     *
     * @param dataEntity
     * @param msg
     */
    private void addOperateErrorInfo(ExtendedDataEntity dataEntity, String msg) {
        // The error goes to two places: the operation result the caller sees, and the option's
        // per-entity message store, so callers that read messages back from the option get the
        // same text. Callers remove the entity from the valid list right after this call, which is
        // what actually keeps it from being saved.
        OperateErrorInfo info = new OperateErrorInfo();
        info.setLevel(ErrorLevel.Error);
        info.setMessage(msg);
        this.operationResult.addErrorInfo(info);
        AccountVersionOpVars.addMessageToOption(this.getOption(), dataEntity, msg);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {

        super.onAddValidators(e);

        DynamicObject[] dataEntities = e.getDataEntities();
        // Only a single-record save is logged in full, so batch saves do not flood the log.
        if (dataEntities.length == 1) {
            log.info(dataEntities[0].toString());
        }

        // 设置 是否是辅助核算项、是否有核算项维度等隐藏属性
        for (DynamicObject account : e.getDataEntities()) {
            // Both normalizations run here, before any validator is registered or runs, so the
            // validators already see the isassist, accheck and bw flags and the recomputed
            // longnumber and fullname.
            this.setHiddenProperty(account);

            // 重置长编码及长名称
            this.resetLongStr(account);
        }
        //是否集成
        boolean isIntegration = Boolean
                .parseBoolean(this.getOption().getVariableValue("isIntegration", Boolean.FALSE.toString()));

        // The lock validator is added only for non-integration calls when the fibd parameter is
        // on. It receives this plugin's map, so batchRelease in onReturnOperation can free exactly
        // the locks it recorded. It is added before the save validator.
        if (!isIntegration && BillParamUtil.getBooleanValue("fibd",
                "fi.bd.account.network.mutex.enable", false)) {
            // 增加N-M级别锁
            e.getValidators().add(new AccountViewSaveLockValidator(networkMutexLocks));
        }

        // 增加保存校验器
        e.getValidators().add(new AccountViewSaveValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // In validation-only mode the data phase is cancelled with a message, and none of the
        // versioning below runs.
        if (AccountVersionOpVars.isOnlyValidatorWork(getOption())) {
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("本次执行仅执行校验，不执行数据操作。",
                    "AccountViewSavePlugin_4", "fi-bd-opplugin"));
            return;
        }

        // ctx is shared by every step of this operation: it holds the stored copies (getDbDyos),
        // the queues of customized, versioned and updated records, and the reference service
        // parameters that the later steps read and clear.
        AccountOpContext ctx = AccountOpContext.getContext();
        List<ExtendedDataEntity> objs = e.getValidExtDataEntities();

        // An explicit iterator lets handled or failed entities be removed from the valid list
        // while looping. Removed entities are written here or rejected here, and are not passed on
        // as valid to the standard save.
        Iterator<ExtendedDataEntity> iter = objs.iterator();
        boolean isVersioning = AccountVersionOpVars.isVersioning(this.getOption());
        while (iter.hasNext()) {
            ExtendedDataEntity entity = iter.next();
            DynamicObject account = entity.getDataEntity();

            long createOrgId = this.getCreateOrgId(account);
            long useOrgId = this.getUseOrgId(account);

            // Outer-organization personalization applies only while versioning, for non-shared
            // control strategies, and when the record is used by the organization that created it.
            if (isVersioning
                    && !AccountVersionUtil.isShareCtrlStrategy(account) && createOrgId == useOrgId) { // 最新的到岗版本在外部组织自动定制化
                // 外部组织自动个性化
                long acct = 0L;
                AccountOpContext context = ctx;
                // When a leaf is being added under a versioned account, the parent is what gets
                // personalized, so its id is used. Otherwise the record's own id is used.
                if (AccountVersionUtil.isVersionAddLeaf(isVersioning, account)
                        || AccountVersionOpVars.isVersionAddLeaf(this.getOption())) {
                    acct = account.getDynamicObject("parent").getLong("id");
                } else {
                    acct = account.getLong("id");
                }
                // A present message means personalization failed. That entity gets the error and
                // is dropped, while the remaining entities continue through the loop.
                Optional<String> failedMsg = AccountVersionPersonalizeUtil.autoPersonalizedAccountOnOuterOrg(acct);
                if (failedMsg.isPresent()) {
                    addOperateErrorInfo(entity, failedMsg.get());
                    iter.remove();
                    continue;
                }
                // Re-binds the context object that was current before the personalization call, so
                // the steps below keep working with ctx even if that call bound another one.
                ctx.setContext(context);
            }

            // 从上级科目带出控制策略
            DynamicObject parentAcct = account.getDynamicObject("parent");
            // The control strategy is always copied from the parent, overriding what the form
            // sent. saveCustAndVersAccounts later branches on this value, with 5 and 6 handled as
            // shared.
            if (null != parentAcct) {
                account.set("ctrlstrategy", parentAcct.get("ctrlstrategy"));
            }

            // The submitted pk is captured before any copy is built, so the success list reports
            // the id the caller sent.
            Object oldPk = account.getPkValue();
            boolean fromDataBase = account.getDataEntityState().getFromDatabase();
            // First branch: a stored record edited under versioning. Its writes run in a new
            // transaction of their own. Any exception marks that transaction for rollback and is
            // rethrown, and close always runs in finally.
            if (fromDataBase && AccountVersionOpVars.isVersioning(this.getOption())) {

                TXHandle txHandle = TX.requiresNew();
                try {
                    // The stored copy must already be in the context's map under this pk.
                    DynamicObject dbObj = ctx.getDbDyos().get(account.getPkValue());

                    // 名称有修改
                    boolean isNameChanged = AccountVersionUtil.isNameChanged(account, dbObj);

                    // Passes the kinds of change to handleChangedVersion. Only isNameChanged is
                    // filled, and that method reads only this key.
                    Map<String, Boolean> changetypeMap = new HashMap<>(3);
                    changetypeMap.put("isNameChanged", isNameChanged);

                    if (isNameChanged) {
                        // For a rename, new versions are queued for the whole current subtree,
                        // with recomputed full names, before this record's own version is built.
                        this.handleChangedVersion(changetypeMap, account, useOrgId);
                    }

                    // Formatting and re-parsing with a day-only pattern drops the time of day, so
                    // the start date compares as a plain calendar day. A parse failure becomes a
                    // business exception.
                    SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd");
                    Date startDate = null;
                    try {
                        startDate = dt.parse(dt.format(account.getDate("startdate")));
                    } catch (ParseException ex) {
                        throw new KDBizException(ResManager.loadKDString("日期解析异常", "AccountRefUtils_105", "fi-bd-opplugin"));
                    }

                    // Reloads startdate and isleaf from the database, giving the values as they
                    // were before this edit.
                    DynamicObject acctInDB = BusinessDataServiceHelper.loadSingle(account.get("id"),
                            "bd_accountview", "startdate,isleaf");

                    // 到岗日期不变时视为无业务发生
                    boolean isExitBiz = false;
                    // An unchanged start date counts as no business. A changed one counts as
                    // business when the stored record is already versioned and is a leaf;
                    // otherwise BizHappenUtils is asked whether the master record has business in
                    // the use organization's domain.
                    if (account.getDate("startdate").compareTo(acctInDB.getDate("startdate")) == 0) {
                        if (DebugTrace.enable()) {
                            log.info("account is same period version curDate:{}", account.get("startdate"));
                        }
                    } else {
                        isExitBiz = AccountVersionUtil.isAccountVersionalized(acctInDB)
                                && acctInDB.getBoolean("isleaf");
                        if (!isExitBiz) {
                            // 是否有业务发生
                            isExitBiz = BizHappenUtils.existsOnOrgDomain(account.getLong("masterid"), useOrgId, null);
                        }

                    }
                    OperateOption option = this.getOption();
                    boolean isVersionAddLeaf = AccountVersionOpVars.isVersionAddLeaf(option);

                    // The integration context is bound to the thread. A non-null value with the
                    // migration source marks a middle-table migration.
                    IgnoreIntegrationContext ignoreIntegrationContext = IgnoreIntegrationContext.instance.get();
                    DynamicObject afterAccount;
                    /*
                     * 如果是数据迁移场景并且是叶子组织 并且是叶子科目直接修改版本
                     */
                    if (ignoreIntegrationContext != null
                            && IntegrateSource.MIDDLE_TABLE_MIGRATE == ignoreIntegrationContext.getIntegrateSource()
                            && this.isLeafOrgAndLeafAct(account)) {
                        // Migration of a leaf account in a leaf organization. If the start date
                        // equals the initial begin date, the edited record is rebuilt as a
                        // customized record and the reference parameters are prepared. Otherwise
                        // the stored copy is customized and a version is built from the edited
                        // record.
                        if (AccountVersionUtil.getInitBeginDate().compareTo(startDate) == 0) {
                            afterAccount = ctx.getCustAccount(account, useOrgId, startDate, isExitBiz, dbObj);

                            ctx.prepareServiceParam(useOrgId, account.getLong("accounttable_id"),
                                    afterAccount.getDate("startdate"), afterAccount.getLong("id"), account.getLong("id"));
                        } else {
                            ctx.getCustAccount(dbObj, useOrgId, startDate, true, null);
                            afterAccount = ctx.getVersAccount(account, useOrgId, startDate, account.getLong("id"));
                        }
                    } else {
                        // Non-migration path. With business, or when a leaf is being added under a
                        // version, the stored copy goes through getCustAccount and the new version
                        // comes from getVersAccount.
                        if (isExitBiz || isVersionAddLeaf) { // 已有业务或者包含新增到岗的版本直接修改版本
                            ctx.getCustAccount(dbObj, useOrgId, startDate, isExitBiz, null);
                            afterAccount = ctx.getVersAccount(account, useOrgId, startDate, account.getLong("id"));
                        } else {
                            // 没有业务产生, 重建当前组织版本，并且指定当前原版本引用的其他版本
                            afterAccount = ctx.getCustAccount(account, useOrgId, startDate, isExitBiz, dbObj);

                            ctx.prepareServiceParam(useOrgId, account.getLong("accounttable_id"),
                                    afterAccount.getDate("startdate"), afterAccount.getLong("id"), account.getLong("id"));
                        }
                    }

                    // The resulting record's full name is rebuilt from its parent. For each locale
                    // whose current full name is not empty, the value becomes the parent's full
                    // name, "_", then the name; for example parent "Assets" and name "Cash" give
                    // "Assets_Cash". A top-level account simply copies the name for every locale
                    // present.
                    if (isNameChanged) {
                        ILocaleString name = afterAccount.getLocaleString("name");
                        ILocaleString fullname = afterAccount.getLocaleString("fullname");
                        if (name != null) {
                            DynamicObject parent = afterAccount.getDynamicObject("parent");
                            if (parent != null) {
                                ILocaleString pcurrentFullName = parent.getLocaleString("fullname");
                                for (Map.Entry<String, String> nameEntry : fullname.entrySet()) {
                                    String key = nameEntry.getKey();
                                    String value = nameEntry.getValue();
                                    if (StringUtils.isEmpty(value)) {
                                        continue;
                                    }
                                    fullname.put(key,
                                            StringUtils.join(new Object[]{pcurrentFullName.get(key), name.get(key)}, "_"));
                                }
                            } else { // 作为一级节点而生的科目
                                for (Map.Entry<String, String> nameEntry : fullname.entrySet()) {
                                    String key = nameEntry.getKey();
                                    fullname.put(key, name.get(key));
                                }
                            }
                        }
                        afterAccount.set("fullname", fullname); // 更新长名称
                    }

                    // Persists everything queued in ctx, then registers the reference transaction.
                    // Clearing the parameters afterwards keeps them from being sent again for the
                    // next entity or in beginOperationTransaction.
                    this.saveCustAndVersAccounts(ctx);
                    this.afterHandleVersionedNoTx(ctx.getRefServiceParam());
                    ctx.getRefServiceParam().clear();

                    // 清除业务组织隔离的会计科目的缓存
                    AccountVersionUtil.clearBaseDataCache(false, Collections.singleton(useOrgId));

                    // 向前端窗口传递数据id
                    this.getOption().setVariableValue("dataId", String.valueOf(account.getPkValue()));
                    // The entity was fully written here, so it leaves the valid list, and its
                    // original pk is reported as a success by hand.
                    iter.remove();
                    this.getOperationResult().addSuccessPkId(oldPk);
                    // Only a message is set; setCancel is not called, so the other valid entities
                    // still go on to the normal save.
                    e.setCancelMessage(ResManager.loadKDString("创建版本化记录", "AccountViewSavePlugin_1", "fi-bd-opplugin"));
                } catch (Exception exception) {
                    txHandle.markRollback();
                    throw exception;
                } finally {
                    txHandle.close();
                }

            } else if (useOrgId != createOrgId && fromDataBase && AccountVersionOpVars.isViewSave(this.getOption())) {
                // In view-save mode, a stored record may not be edited from an organization other
                // than its creator. The entity is rejected and dropped from the valid list.
                this.addOperateErrorInfo(entity, ResManager.loadKDString(
                        "不能修改非本组织创建的数据。", "AccountViewSavePlugin_2", "bos-form-business"));
                iter.remove();
                continue;
            } else if (useOrgId != createOrgId && fromDataBase) { // 编辑情况下，编辑非本组织创建的数据
                // Third branch: a stored record edited by a non-creator organization outside
                // view-save. A customized copy is built for the use organization with no start
                // date, in its own transaction, and then goes through the same tail as the first
                // branch.
                TXHandle txHandle = TX.requiresNew();
                try {
                    // 自身个性化
                    DynamicObject customizedAcc = ctx.getCustAccount(account, useOrgId, null, false, null);
                    ctx.prepareServiceParam(useOrgId, account.getLong("accounttable_id"),
                            customizedAcc.getDate("startdate"), customizedAcc.getLong("id"), account.getLong("id"));

                    this.saveCustAndVersAccounts(ctx);
                    this.afterHandleVersionedNoTx(ctx.getRefServiceParam());
                    ctx.getRefServiceParam().clear();

                    // 清除业务组织隔离的会计科目的缓存
                    AccountVersionUtil.clearBaseDataCache(false, Collections.singleton(useOrgId));

                    // 向前端窗口传递数据id
                    this.getOption().setVariableValue("dataId", String.valueOf(account.getPkValue()));

                    iter.remove();
                    this.getOperationResult().addSuccessPkId(oldPk);
                    e.setCancelMessage(
                            ResManager.loadKDString("使用组织与创建组织不一致，创建个性化记录。", "AccountViewSavePlugin_3", "fi-bd-opplugin"));
                } catch (Exception exception) {
                    txHandle.markRollback();
                    throw exception;
                } finally {
                    txHandle.close();
                }

            }

        }
    }

    // 是否叶子组织且叶子科目
    private boolean isLeafOrgAndLeafAct(DynamicObject account) {
        // True only when both the use organization is a leaf organization and the account itself
        // is a leaf.
        Boolean isLeafOrg = BDUtil.isLeafOrg(this.getUseOrgId(account));
        boolean isLeafAct = account.getBoolean("isleaf");
        return isLeafOrg && isLeafAct;
    }

    /**
     * Description:获得使用组织。
     *
     * @return long
     */
    private long getUseOrgId(DynamicObject obj) {
        // useorg may hold a loaded object or a raw Long id, and 0 is returned when it holds
        // neither. Only when the result is still 0 does the option variable useOrgID apply; for
        // example, a missing useorg with useOrgID "100" gives 100. A non-numeric value throws
        // NumberFormatException.
        long useOrgId = 0L;
        if (obj.get("useorg") instanceof DynamicObject) {
            DynamicObject useorg = obj.getDynamicObject("useorg");
            useOrgId = (Long) useorg.getPkValue();
        } else if (obj.get("useorg") instanceof Long) {
            useOrgId = (Long) obj.get("useorg");
        }

        if (useOrgId == 0 && this.getOption().getVariables().containsKey("useOrgID")) {
            String useOrgID = this.getOption().getVariableValue("useOrgID", "0");
            useOrgId = Long.parseLong(useOrgID);
        }
        return useOrgId;
    }

    /**
     * Description: 获得创建组织
     *
     * @return long
     */
    private long getCreateOrgId(DynamicObject obj) {
        // Reads createorg the same way as getUseOrgId, but with no option fallback, so the result
        // stays 0 when the field holds neither an object nor a Long.
        long createOrgId = 0L;
        if (obj.get("createorg") instanceof DynamicObject) {
            DynamicObject createorg = obj.getDynamicObject("createorg");
            createOrgId = (Long) createorg.getPkValue();
        } else if (obj.get("createorg") instanceof Long) {
            createOrgId = (Long) obj.get("createorg");
        }
        return createOrgId;
    }

    /**
     * @param changeTypeMap 变更类型
     * @param obj           变更记录
     * @param useOrgId      使用组织
     * @Description: 处理任一项变更带来的版本变化。
     */
    private void handleChangedVersion(Map<String, Boolean> changeTypeMap, DynamicObject obj, long useOrgId) {
        // The start date is cut to the day just as in beforeExecuteOperationTransaction, so
        // sub-account versions start on the same day as the edited account.
        SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd");
        Date startDate = null;
        try {
            startDate = dt.parse(dt.format(obj.getDate("startdate")));
        } catch (ParseException ex) {
            throw new KDBizException(ResManager.loadKDString("日期解析异常", "AccountRefUtils_105", "fi-bd-opplugin"));
        }

        // Together these filters select current versions (enddate equals getEndDate) in the same
        // account table whose longnumber starts with the edited account's and whose level is
        // deeper, visible to the use organization. For example, "1001" at level 1 matches
        // "1001_01" at level 2.
        QFilter qtable = new QFilter("accounttable", "=", obj.get("accounttable_id"));
        QFilter qlongnumber =
                new QFilter("longnumber", "like", obj.getString("longnumber") + "%").and(
                        new QFilter("level", ">", obj.get("level")));
        QFilter qdate = new QFilter("enddate", "=", AccountVersionUtil.getEndDate());
        QFilter qcurIds = AccountUtils.getBaseDataFilter(useOrgId);

        List<Object> ids = QueryServiceHelper.queryPrimaryKeys("bd_accountview",
                new QFilter[]{qcurIds, qtable, qlongnumber, qdate}, null, -1);
        DynamicObject[] dyos = BusinessDataServiceHelper.load(ids.toArray(),
                EntityMetadataCache.getDataEntityType("bd_accountview"));
        // 当前组织下的所有当前版本下级科目
        Map<Object, DynamicObject> cursubAcctsMap = new HashMap<>(dyos.length);
        // Keying by id keeps any record returned twice from being processed twice.
        for (DynamicObject dyo : dyos) {
            cursubAcctsMap.put(dyo.get("id"), dyo);
        }

        // 按下级的等级分组，从小到大为下级排序
        Map<Integer, List<DynamicObject>> levelAscSubAcctsMap = new HashMap<>(5);
        // Grouping by level and sorting the levels in ascending order makes every parent's new
        // full name land in numFullnameMap before any of its children look it up.
        List<Integer> sortLevelLists = new ArrayList<>(5);
        for (Map.Entry<Object, DynamicObject> cursubAcctsEntry : cursubAcctsMap.entrySet()) {

            DynamicObject entryVal = cursubAcctsEntry.getValue();
            int vallevel = entryVal.getInt("level");
            if (!sortLevelLists.contains(vallevel)) {
                sortLevelLists.add(vallevel);
            }

            List<DynamicObject> levelAcctLists = levelAscSubAcctsMap.computeIfAbsent(vallevel, k -> new ArrayList<>());
            levelAcctLists.add(entryVal);
        }
        Collections.sort(sortLevelLists);

        // 为当前组织的子科目追加版本
        AccountOpContext ctx = AccountOpContext.getContext();

        // <number, fullname>
        Map<String, ILocaleString> numFullnameMap = new HashMap<>();
        // The map is seeded with the edited account's own full name, which resetLongStr already
        // rebuilt during validation. It is keyed by number because children find their parent
        // through parent.number.
        numFullnameMap.put(obj.getString("number"), obj.getLocaleString("fullname"));

        for (Integer level : sortLevelLists) {
            for (DynamicObject subAcct : levelAscSubAcctsMap.get(level)) {

                // Each descendant gets a customized copy starting on the same day. The full-name
                // change is written to that copy, not to the loaded subAcct.
                DynamicObject newSubAcct = ctx.getCustAccount(subAcct, useOrgId, startDate, false, subAcct);

                // 更新全名
                // 父长名称
                ILocaleString parentFullName = numFullnameMap.get(subAcct.getDynamicObject("parent").getString("number"));

                // 字段映射
                Map<String, Object> fieldValueMap = new HashMap<>(1);

                // 名称变更，修改全名
                if ((changeTypeMap.get("isNameChanged") && (parentFullName != null))) {

                    // Only locales present in the parent's full name and non-empty in the child's
                    // name produce a value; other locales are left out. The new value is stored
                    // under the child's number, so grandchildren chain from it, for example
                    // "Assets_Cash" plus "Bank" gives "Assets_Cash_Bank".
                    ILocaleString newFullName = new LocaleString();
                    ILocaleString currentName = subAcct.getLocaleString("name");
                    parentFullName.forEach((k, v) -> {
                        String curfull = currentName.get(k);
                        StringBuilder resetFulName = new StringBuilder();
                        if (!StringUtils.isEmpty(curfull)) {
                            resetFulName.append(parentFullName.get(k)).append('_').append(curfull);
                            newFullName.put(k, resetFulName.toString());
                        }
                    });
                    fieldValueMap.put("fullname", newFullName);
                    numFullnameMap.put(subAcct.getString("number"), newFullName);

                }

                for (Map.Entry<String, Object> fieldValEntry : fieldValueMap.entrySet()) {
                    newSubAcct.set(fieldValEntry.getKey(), fieldValEntry.getValue());
                }

            }
        }

        // 更新下级组织科目的全名
        Set<Long> subOrgIds = BDUtil.listAllChildOrgs(useOrgId, false);

        // Child organizations that created their own current record with this number are excluded,
        // because those records are their own. The descendants in the remaining child
        // organizations only get their full names refreshed.
        QFilter qnumber = new QFilter("number", "=", obj.getString("number"));
        Set<Long> excOrgIds = new HashSet<>();
        // The organization ids are queried in batches. try-with-resources closes the combined
        // DataSet even if reading it fails.
        try (DataSet dataset = BatchProcessUtil.batchQueryDataSet(subOrgIds, batchOrgs -> {
            return QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_accountview",
                    "createorg", new QFilter[]{qtable, qnumber, qdate,
                            new QFilter("createorg", "in", batchOrgs)}, null);
        })) {
            while (dataset.hasNext()) {
                excOrgIds.add(dataset.next().getLong("createorg"));
            }
        }

        subOrgIds.removeAll(excOrgIds);

        // Ordered by level so parents are handled first, using the same longnumber and
        // current-version filters as above.
        DynamicObject[] subAccts = BusinessDataServiceHelper.load("bd_accountview",
                "number,parent,name,fullname",
                new QFilter[]{qtable, new QFilter("createorg", "in", subOrgIds), qlongnumber, qdate},
                "level");

        for (DynamicObject subAcct : subAccts) {

            // 更新全名
            // 父长名称
            ILocaleString parentFullName = numFullnameMap.get(subAcct.getDynamicObject("parent").getString("number"));

            // 字段映射
            Map<String, Object> fieldValueMap = new HashMap<>(1);

            // 名称变更，修改全名
            if ((changeTypeMap.get("isNameChanged") && (parentFullName != null))) {

                ILocaleString newFullName = new LocaleString();
                ILocaleString currentName = subAcct.getLocaleString("name");
                parentFullName.forEach((k, v) -> {
                    String curfull = currentName.get(k);
                    StringBuilder resetFulName = new StringBuilder();
                    if (!StringUtils.isEmpty(curfull)) {
                        resetFulName.append(parentFullName.get(k)).append('_').append(curfull);
                        newFullName.put(k, resetFulName.toString());
                    }
                });
                fieldValueMap.put("fullname", newFullName);
                numFullnameMap.put(subAcct.getString("number"), newFullName);

            }

            for (Map.Entry<String, Object> fieldValEntry : fieldValueMap.entrySet()) {
                subAcct.set(fieldValEntry.getKey(), fieldValEntry.getValue());
            }

            // Every loaded record is queued, whether or not its full name changed.
            // saveCustAndVersAccounts saves the queue and may run ctsy_assign on it.
            ctx.getUpdFullNameAccounts().add(subAcct);
        }

    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // First pass: stored records that are still valid, meaning
        // beforeExecuteOperationTransaction did not take them out, and whose name changed. Their
        // descendants' full names are recomputed and saved inside the operation transaction.
        AccountOpContext ctx = AccountOpContext.getContext();
        for (DynamicObject account : e.getDataEntities()) {
            if (account.getDataEntityState().getFromDatabase()) {
                boolean isNameChanged = AccountVersionUtil
                        .isNameChanged(account, ctx.getDbDyos().get(account.getPkValue()));
                if (isNameChanged) {
                    // 名称变更时按层级重算所有下级科目的全名
                    DynamicObject[] subAccts = BusinessDataServiceHelper.load("bd_accountview",
                            "id,parent.id,name,fullname",
                            new QFilter("id", "in", AccountVersionUtil.getAllSubAccts(account.getPkValue())).toArray(),
                            "level");
                    // The edited account is put in the map under its own id, so first-level
                    // children read its new full name. Because the loaded records are ordered by
                    // level and changed in place, deeper levels read their parent's updated value.
                    Map<Long, DynamicObject> idDyoMap = new HashMap<>(subAccts.length);
                    idDyoMap.put(account.getLong("id"), account);
                    for (DynamicObject subAcct : subAccts) {
                        idDyoMap.put(subAcct.getLong("id"), subAcct);
                    }
                    for (DynamicObject subAcct : subAccts) {
                        ILocaleString currentName = subAcct.getLocaleString("name");
                        DynamicObject subAcctParent = idDyoMap.get(subAcct.getLong("parent.id"));
                        ILocaleString parentFullName = subAcctParent.getLocaleString("fullname");
                        ILocaleString currentFullName = new LocaleString();
                        // When the child has no name for a locale, its default item is used
                        // instead; for example parent "A_B" with child name "C" gives "A_B_C".
                        // Locales that are empty in the parent are skipped.
                        for (Map.Entry<String, String> nameEntry : parentFullName.entrySet()) {
                            String key = nameEntry.getKey();
                            String value = nameEntry.getValue();
                            if (StringUtils.isEmpty(value)) {
                                continue;
                            }
                            currentFullName.put(key, StringUtils.join(new Object[]{value,
                                    StringUtils.isEmpty(currentName.get(key))
                                            ? currentName.getDefaultItem() : currentName.get(key)}, "_"));
                        }
                        subAcct.set("fullname", currentFullName);
                    }
                    SaveServiceHelper.save(subAccts);
                }
            }
        }

        // Second pass: new records only. Records loaded from the database are skipped.
        boolean isVersionAddLeaf = AccountVersionOpVars.isVersionAddLeaf(this.getOption());
        Map<Object, DynamicObject> parents = ctx.getParentAccounts();
        for (DynamicObject account : e.getDataEntities()) {
            if (account.getDataEntityState().getFromDatabase()) {
                continue;
            }

            // 新增保存
            DynamicObject parent = account.getDynamicObject("parent");

            // 使用组织与上级科目创建组织不一致时，取使用组织下的当前上级科目
            if (isVersionAddLeaf && parent != null
                    && parent.getLong("createorg_id") != account.getLong("useorg_id")) {

                // When a leaf is being added under a version and the parent was created by another
                // organization, the current parent with the same number in the use organization is
                // looked up. If that parent's id differs, it replaces the parent and is registered
                // in the context's parents map.
                List<QFilter> filters = new ArrayList<>(10);
                filters.add(new QFilter("number", "=", parent.getString("number")));
                filters.add(new QFilter("enddate", "=", AccountVersionUtil.getEndDate()));
                // 查询指定组织的当前科目ID
                Set<Long> parentIds = AccountUtils.queryAccountIds(account.getLong("useorg_id"),
                        account.getLong("accounttable_id"), filters);

                if (!parentIds.isEmpty()) {
                    // 刷新上级科目
                    if (!parentIds.contains(parent.getLong("id"))) {
                        parent = BusinessDataServiceHelper.loadSingle(parentIds.iterator().next(),
                                "bd_accountview");
                        if (parent != null) {
                            parents.put(parent.get("id"), parent);
                        }
                    }
                }
            }

            // 上级有效且是叶子科目
            if (parent != null && parent.getBoolean("isleaf")) {

                // The parent is swapped for the context's copy with the same id, so that entry
                // must exist. Without it, the call to getString below fails.
                parent = parents.get(parent.get("id"));

                // 新增版本化记录
                ctx.custVersAccount(parent, account.getLong("useorg_id"), account, account.getDate("startdate"),
                        isVersionAddLeaf);

                // The parent's number is recorded, because it now has a new leaf.
                ctx.getNewLeafParentNum().add(parent.getString("number"));
            } else if (parent != null && !parent.getBoolean("isleaf")) { // 上级有效且不是叶子科目，直接取上级的到岗日期
                // A child of a non-leaf parent takes the parent's start date. An account with no
                // parent takes the initial begin date.
                account.set("startdate", parent.get("startdate"));
            } else if (parent == null) { // 上级为空时取初始到岗日期
                account.set("startdate", AccountVersionUtil.getInitBeginDate());
            }
        }

        // Same tail as in beforeExecuteOperationTransaction: persist the queues, register
        // references, then clear the parameters.
        this.saveCustAndVersAccounts(ctx);
        this.afterHandleVersionedNoTx(ctx.getRefServiceParam());
        ctx.getRefServiceParam().clear();
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // Only delegates to the base class.
        super.endOperationTransaction(e);
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {

        super.afterExecuteOperationTransaction(e);

        // 清理使用范围的缓存
        AccountOpContext ctx = AccountOpContext.getContext();
        // Runs only outside integration and when the system property asks for use-range
        // rebuilding. All cached account data is cleared first, then the use range is refreshed
        // one organization at a time, using the set stored by the most recent
        // saveCustAndVersAccounts call.
        if (IgnoreIntegrationContext.instance.get() == null && AccountVersionUtil.isRebuildDataUseRangeSystemProperty()) {
            AccountVersionUtil.clearBaseDataCache(true, new HashSet<>());

            List<Long> clearCacheOrgs = new ArrayList<>(ctx.getClearCacheOrgs());
            List<Long> singletonList = new ArrayList<>(1);

            // A single reusable list is refilled for each organization, so each refresh call
            // covers exactly one id.
            for (Long orgId : clearCacheOrgs) {
                singletonList.clear();
                singletonList.add(orgId);
                BaseDataServiceHelper.refreshBaseDataUseRange("bd_accountview", singletonList);
            }
        }

        // 触发会计科目数据变更
        AccountDataChangeOp.fireAccDataChange(this.getOperationResult(), e.getDataEntities());
    }

    @Override
    public void onReturnOperation(ReturnOperationArgs e) {

        super.onReturnOperation(e);

        // Releases whatever the lock validator recorded in the shared map when the operation
        // returns.
        batchRelease(networkMutexLocks);

    }

    /**
     * Description: 批量释放锁
     *
     * @param dimensionLocks 保存的锁
     */
    protected void batchRelease(Map<String, Boolean> dimensionLocks) {

        // 批量释放分布式锁
        if (!CollectionUtils.isEmpty(dimensionLocks)) {
            // Only entries marked true are released. The id, group, entity and operation keys
            // together identify each lock.
            List<Map<String, Object>> mutexRequireList = new ArrayList<>(dimensionLocks.size());
            for (Map.Entry<String, Boolean> lockID : dimensionLocks.entrySet()) {
                Boolean isLock = lockID.getValue();
                if (!isLock) {
                    continue;
                }
                Map<String, Object> requireParam = new HashMap<>(8);
                requireParam.put("dataObjId", lockID.getKey());
                requireParam.put("groupId", "default_netctrl");
                requireParam.put("entityKey", "bd_accountview");
                requireParam.put("operationKey", "save");
                mutexRequireList.add(requireParam);
            }
            // The mutex client is closed by try-with-resources. A lock that fails to release is
            // only logged, while an exception from the client is rethrown as a KDException with
            // code MUTEX_REQUIRE_ERROR.
            try (DataMutex dataMutex = DataMutex.create()) {
                Map<String, Boolean> releaseResult = dataMutex.batchRelease(mutexRequireList);
                for (Map.Entry<String, Boolean> releaseItem : releaseResult.entrySet()) {
                    boolean releaseRet = releaseItem.getValue();
                    String objId = releaseItem.getKey();
                    if (!releaseRet) {
                        log.info("realse lock [" + objId + "]failed");
                    }
                }
            } catch (Exception e) {
                throw new KDException(e, new ErrorCode("MUTEX_REQUIRE_ERROR",
                        String.format("Release Mutex failed ： %s。", e.getMessage())));
            }
        }

    }

    /**
     * 保存定（个性）化记录， 以及对各业务单据上引用的记录进行定制化
     *
     * @param ctx
     */
    private void saveCustAndVersAccounts(AccountOpContext ctx) {
        // Order of work: plain updates, then full-name updates, then versioned and customized
        // records, then assignment parameters, then use-range refresh and cache clearing.
        List<DynamicObject> accounts = ctx.getCustVersAccounts();
        List<DynamicObject> upateAccounts = ctx.getUpdateAccounts();

        Set<Long> clearCacheOrgIds = new HashSet<>();

        List<Object[]> useRegs = new ArrayList<>(10);
        List<Object[]> excRegs = new ArrayList<>(10);

        // Plain updates are saved first. When ctsy is enabled they also go through ctsy_assign
        // with a fresh option; the full-name queue below is handled the same way.
        if (!upateAccounts.isEmpty()) {
            SaveServiceHelper.save(upateAccounts.toArray(new DynamicObject[0]));
            if (ctsyCommonService.isCtsyEnabled()) {
                OperationServiceHelper.executeOperate("ctsy_assign", "bd_accountview",
                        upateAccounts.toArray(new DynamicObject[0]), OperateOption.create());
            }
        }

        List<DynamicObject> updFullNameAccounts = ctx.getUpdFullNameAccounts();
        if (!updFullNameAccounts.isEmpty()) {
            SaveServiceHelper.save(updFullNameAccounts.toArray(new DynamicObject[0]));
            if (ctsyCommonService.isCtsyEnabled()) {
                OperationServiceHelper.executeOperate("ctsy_assign", "bd_accountview",
                        updFullNameAccounts.toArray(new DynamicObject[0]), OperateOption.create());
            }
        }
        // 到岗之后是否自动分配到下级
        boolean isAutoAssignChild = AccountVersionOpVars.isAutoAssignChildAfterVersioned(this.getOption());

        List<Object[]> shareUparams = new ArrayList<>();
        if (!accounts.isEmpty()) {
            // For each saved record, the organization comes from createorg_id. The id checked for
            // existing assignments is the old id mapped from the new one, or the masterid when
            // there is no mapping.
            SaveServiceHelper.save(accounts.toArray(new DynamicObject[0]));

            for (DynamicObject account : accounts) {
                long useOrgId = account.getLong("createorg_id");
                Long checkAssignAcctId = ctx.getNewAcctOldAcctId().get(account.getLong("id"));
                if (checkAssignAcctId == null) {
                    checkAssignAcctId = account.getLong("masterid");
                }
                String ctrlStrategy = account.getString("ctrlstrategy");
                Set<Long> childrenOrgIds = null;
                // 控制策略为5、6时按共享处理
                if ("5".equals(ctrlStrategy) || "6".equals(ctrlStrategy)) {
                    childrenOrgIds = BDUtil.listAllChildOrgs(useOrgId, true);

                    shareUparams.add(new Object[]{account.getLong("id"), checkAssignAcctId, childrenOrgIds});
                } else if (isAutoAssignChild) {
                    // 当前组织使用，所有下级组织使用一个分配关系
                    Map<Long, Long> childOrgToAssignOrgMap = AccountVersionUtil.getAssignAcctUseOrgId(checkAssignAcctId,
                            BDUtil.listAllChildOrgs(useOrgId, true));

                    if (childOrgToAssignOrgMap.get(useOrgId) == null) { // 当前使用组织未分配时
                        // 构造到岗生成科目与当前使用组织的启用参数
                        Object[] useRegParam = new Object[]{useOrgId, account.getLong("id"), useOrgId, useOrgId,
                                account.get("ctrlstrategy"), "0", 0};
                        ctx.getUseRegParams().add(useRegParam);
                    }

                    childrenOrgIds = childOrgToAssignOrgMap.keySet();
                    List<Object[]> useRegParams = AccountVersionUtil.getUseregParams(null, childOrgToAssignOrgMap,
                            account.getLong("id"), useOrgId, account.getString("ctrlstrategy"), false);

                    ctx.getUseRegParams().addAll(useRegParams);
                } else {
                    childrenOrgIds = Collections.singleton(useOrgId);
                    Map<Long, Long> childOrgToAssignOrgMap = Collections.singletonMap(useOrgId, account.getLong("id"));

                    // 构造到岗生成科目与当前使用组织的启用参数
                    List<Object[]> useRegParams = AccountVersionUtil.getUseregParams(null, childOrgToAssignOrgMap,
                            account.getLong("id"), useOrgId, account.getString("ctrlstrategy"), true);

                    ctx.getUseRegParams().addAll(useRegParams);
                }

                // Every touched organization's cache is cleared. Where the old record has business
                // in a child organization, reference parameters are prepared so that
                // organization's references move to the new record.
                clearCacheOrgIds.add(useOrgId);
                if (Objects.nonNull(childrenOrgIds)) {
                    clearCacheOrgIds.addAll(childrenOrgIds);

                    Long oldId = ctx.getNewAcctOldAcctId().get(account.getLong("id"));
                    if (oldId != null) {
                        for (Long childOrgId : childrenOrgIds) {
                            boolean isExistBiz = BizHappenUtils.exist(oldId, Collections.singleton(childOrgId));
                            if (isExistBiz) {
                                ctx.prepareServiceParam(childOrgId, account.getLong("accounttable_id"),
                                        account.getDate("startdate"), account.getLong("id"),
                                        ctx.getNewAcctOldAcctId().get(account.getLong("id")));
                            }
                        }
                    }
                }
            }
        }

        // 分配定制化的记录
        Map<Long, DynamicObject> custAccountMap = ctx.getCustAccountMap();
        // Each customized record produces an exclusion parameter: its id, its original creator
        // organization and its new creator organization. With auto-assign, child organizations get
        // the same treatment; strategies 1 and 3 go to ctx for doAssign, and the others go to
        // excRegs for the use-range refresh.
        if (!custAccountMap.isEmpty()) {
            Map<Long, Long> accCreateOrgIds = ctx.getAccCreateOrgIds();
            for (Map.Entry<Long, DynamicObject> entry : custAccountMap.entrySet()) {

                Object[] excParam = new Object[]{entry.getKey(), accCreateOrgIds.get(entry.getKey()),
                        entry.getValue().getLong("createorg_id")};
                ctx.getExcParams().add(excParam);
                // 当前使用组织所有下级组织也使用当前使用组织定制化到岗版本
                if (isAutoAssignChild) {
                    Map<Long, Long> childOrgToAssignOrgMap = AccountVersionUtil.getAssignAcctUseOrgId(entry.getKey(),
                            BDUtil.listAllChildOrgs(entry.getValue().getLong("createorg_id"), false));

                    // 定制化科目分配
                    Set<Long> childrenOrgIds = childOrgToAssignOrgMap.keySet();
                    clearCacheOrgIds.addAll(childrenOrgIds);
                    String ctrlStrategy = entry.getValue().getString("ctrlstrategy");
                    List<Object[]> excParams = AccountVersionUtil.getExcParams(null, childrenOrgIds, entry.getKey(),
                            accCreateOrgIds.get(entry.getKey()));

                    if ("1".equals(ctrlStrategy) || "3".equals(ctrlStrategy)) {
                        ctx.getExcParams().addAll(excParams);
                    } else {
                        excRegs.addAll(excParams);
                    }

                }

            }
        }

        // Assignment runs with every parameter the context collected, including ones added by
        // getCustAccount and by earlier steps. The use-range refreshes follow.
        AccountVersionUtil.doAssign(ctx.getExcParams(), ctx.getUseRegParams());
        // 刷新基础数据使用范围
        AccountVersionUtil.refreshBaseDataUseRange(excRegs, useRegs);
        AccountVersionUtil.refreshBaseDataUseRange(shareUparams);
        // 清除业务组织隔离的会计科目的缓存
        if (IgnoreIntegrationContext.instance.get() == null) {
            AccountVersionUtil.clearBaseDataCache(true, clearCacheOrgIds);
        }

        ctx.setClearCacheOrgs(clearCacheOrgIds);
    }

    /**
     * 重置长名称、长编码
     *
     * @param account
     */
    private void resetLongStr(DynamicObject account) {

        // The full name is edited in place. With a parent, each non-empty locale of the parent's
        // full name is joined with "_" to the name, and longnumber becomes the parent's longnumber
        // plus "_" plus number; for example "1001" and "01" give "1001_01". A top-level account
        // takes longnumber equal to number, and its full name equal to its name for each non-empty
        // locale.
        ILocaleString name = (ILocaleString) account.get("name");
        ILocaleString fullname = (ILocaleString) account.get("fullname");
        if (name != null) {
            DynamicObject parent = account.getDynamicObject("parent");
            if (parent != null) {
                ILocaleString pcurrentFullName = parent.getLocaleString("fullname");
                for (Map.Entry<String, String> nameEntry : pcurrentFullName.entrySet()) {
                    String key = nameEntry.getKey();
                    String value = nameEntry.getValue();
                    if (StringUtils.isEmpty(value)) {
                        continue;
                    }
                    fullname.put(key, StringUtils.join(new Object[]{pcurrentFullName.get(key), name.get(key)}, "_"));
                }

                String parentLongnumber = parent.getString("longnumber");
                String currentLongnumber = parentLongnumber + "_" + account.getString("number");
                account.set("longnumber", currentLongnumber);

            } else { // 作为一级节点而生的科目
                for (Map.Entry<String, String> nameEntry : name.entrySet()) {
                    String key = nameEntry.getKey();
                    String value = nameEntry.getValue();
                    if (StringUtils.isEmpty(value)) {
                        continue;
                    }
                    fullname.put(key, name.get(key));
                }
                account.set("longnumber", account.get("number"));
            }
            account.set("fullname", fullname);// long name
        }
    }

    /**
     * 设置 是否是辅助核算项、是否有核算项维度等隐藏属性
     *
     * @param account 新增/编辑的会计科目记录
     */
    private void setHiddenProperty(DynamicObject account) {
        // 辅助核算项
        DynamicObjectCollection checkitems = account.getDynamicObjectCollection("checkitementry");
        // Blank rows are removed only when the entry is non-empty. isassist is set true when any
        // row remains and is never reset to false here. accheck is true when some row has an item
        // and enaccheck set.
        boolean isAccheck = false;
        if (!checkitems.isEmpty() && this.clearEmptyEntity(checkitems)) {
            account.set("isassist", Boolean.TRUE);
        }

        // 核算项维度
        for (DynamicObject entry : checkitems) {
            DynamicObject item = entry.getDynamicObject("asstactitem");
            if (item != null && entry.getBoolean("enaccheck")) {
                isAccheck = true;
            }
        }
        account.set("accheck", isAccheck);

        // 科目类型为5时勾选bw
        if ("5".equals(account.getDynamicObject("accounttype").getString("accounttype"))) {
            // Account type "5" always turns bw on. accounttype must be set, otherwise getString
            // fails.
            account.set("bw", Boolean.TRUE);
        }
    }

    /**
     * 清理输入的辅助核算项分录中为空的项目
     *
     * @param account
     */
    private boolean clearEmptyEntity(DynamicObjectCollection account) {
        // Rows with no asstactitem are removed in place through the iterator. The result tells
        // whether any row remains, and is false for an emptied entry.
        boolean isHasData = false;
        for (Iterator<DynamicObject> iterator = account.iterator(); iterator.hasNext();) {
            if (iterator.next().get("asstactitem") == null) {
                iterator.remove();
            } else {
                isHasData = true;
            }
        }

        return isHasData;
    }

    /**
     * 注册科目引用版本化的分布式事务
     *
     * @param refServiceParamMap AccountTableRefServiceParam
     */
    private void afterHandleVersionedNoTx(Map<String, AccountTableRefServiceParam> refServiceParamMap) {
        // Nothing is registered during integration or when there are no parameters. Otherwise an
        // asynchronous global session on the fi route is begun before the business type is set and
        // DtxAccountRefService is registered with the parameter map and op "enable"; begin has to
        // come first for that to work.
        if (IgnoreIntegrationContext.instance.get() != null) {
            return;
        }
        if (CollectionUtils.isEmpty(refServiceParamMap)) {
            log.info("afterHandleVersionedNoTx_refServiceParamMap:" + refServiceParamMap);
            return;
        }
        if (DebugTrace.enable()) {
            log.info("afterHandleVersionedNoTx_refServiceParamMap:" + refServiceParamMap.toString());
        }
        ECGlobalSession.begin("refrence_accountversion", DBRoute.of("fi"), true);
        ECGlobalSession.setBusinessType("bd_accountview");
        ECGlobalSession.setAsync(true);
        CommonParam param = new CommonParam();
        param.put("refserviceparammap", refServiceParamMap);
        param.put("op", "enable");
        ECGlobalSession.register("fi", "fibd", "DtxAccountRefService", param);
    }

}
