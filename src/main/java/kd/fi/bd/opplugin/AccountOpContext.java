/*
 * The per-operation state of an account save, bound to the current thread: AccountViewSaveValidator
 * starts it, AccountViewSavePlugin reads it. It holds the stored copies and parents read during
 * validation, and the queues of records the save writes later: customised copies and versions
 * (getCustAccount, getVersAccount, custVersAccount), plain updates, full-name updates, use-range
 * parameters and the reference-service parameters per organisation and account table.
 */
package kd.fi.bd.opplugin;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.DynamicProperty;
import kd.bos.orm.Storage;
import kd.fi.bd.accounttableref.AccountTableRefServiceParam;
import kd.fi.bd.util.AccountVersionUtil;

/**
 * All maps and lists are plain, unsynchronised collections: one context belongs to one thread and
 * one save, and the queued records are built here but written by the caller.
 */
public class AccountOpContext {
    /**
     * AccountViewSaveValidator binds a fresh context at the start of each validation, so the
     * queues of an earlier save on the same thread are not carried over; getContext creates one
     * only if nothing is bound yet.
     */
    private static final ThreadLocal<AccountOpContext> CURRENT = new ThreadLocal<>();

    /** 数据库中的科目，key: 科目ID */
    private final Map<Object, DynamicObject> dbDyos = new HashMap<>();
    /** 上级科目，key: 科目ID */
    private final Map<Object, DynamicObject> parentAccounts = new HashMap<>();
    /**
     * custVersAccount queues here each parent that stops being a leaf without versioning.
     */
    private final List<DynamicObject> updateAccounts = new ArrayList<>();
    private final List<DynamicObject> updFullNameAccounts = new ArrayList<>();
    /** 待保存的定制化、版本化科目 */
    private final List<DynamicObject> custVersAccounts = new ArrayList<>();
    /** 原科目ID -> 定制化科目 */
    private final Map<Long, DynamicObject> custAccountMap = new HashMap<>();
    /** 原科目ID -> 原创建组织 */
    private final Map<Long, Long> accCreateOrgIds = new HashMap<>();
    /** 新科目ID -> 原科目ID */
    private final Map<Long, Long> newAcctOldAcctId = new HashMap<>();
    private final Set<String> newLeafParentNum = new HashSet<>();
    private final List<Object[]> useRegParams = new ArrayList<>();
    private final List<Object[]> excParams = new ArrayList<>();
    /** key: 组织ID_科目表ID */
    private final Map<String, AccountTableRefServiceParam> refServiceParam = new HashMap<>();
    /**
     * Not final because setClearCacheOrgs replaces the whole set rather than adding to it.
     */
    private Set<Long> clearCacheOrgs = new HashSet<>();

    /**
     * 当前线程的上下文（没有时新建并绑定）
     */
    public static AccountOpContext getContext() {
        // Lazy creation means that a caller reaching this before the validator still gets a
        // usable, empty context, bound for later calls on the thread.
        AccountOpContext ctx = CURRENT.get();
        if (ctx == null) {
            ctx = new AccountOpContext();
            CURRENT.set(ctx);
        }
        return ctx;
    }

    public static void setContext(AccountOpContext ctx) {
        CURRENT.set(ctx);
    }

    public Map<Object, DynamicObject> getDbDyos() {
        return dbDyos;
    }

    public Map<Object, DynamicObject> getParentAccounts() {
        return parentAccounts;
    }

    public List<DynamicObject> getUpdateAccounts() {
        return updateAccounts;
    }

    public List<DynamicObject> getUpdFullNameAccounts() {
        return updFullNameAccounts;
    }

    /**
     * 待保存的定制化、版本化科目（已保存的移出队列，不重复保存）
     */
    public List<DynamicObject> getCustVersAccounts() {
        // Records already loaded from or saved to the database are dropped first, so calling this
        // again after a save returns only those still unsaved; the live list is returned, so
        // changes the caller makes affect the queue.
        custVersAccounts.removeIf(account -> account.getDataEntityState().getFromDatabase());
        return custVersAccounts;
    }

    public Map<Long, DynamicObject> getCustAccountMap() {
        return custAccountMap;
    }

    public Map<Long, Long> getAccCreateOrgIds() {
        return accCreateOrgIds;
    }

    public Map<Long, Long> getNewAcctOldAcctId() {
        return newAcctOldAcctId;
    }

    public Set<String> getNewLeafParentNum() {
        return newLeafParentNum;
    }

    public List<Object[]> getUseRegParams() {
        return useRegParams;
    }

    public List<Object[]> getExcParams() {
        return excParams;
    }

    public Map<String, AccountTableRefServiceParam> getRefServiceParam() {
        return refServiceParam;
    }

    public Set<Long> getClearCacheOrgs() {
        return clearCacheOrgs;
    }

    public void setClearCacheOrgs(Set<Long> orgs) {
        clearCacheOrgs = orgs;
    }

    /**
     * 为使用组织生成定制化科目：有业务时保留原开始日期、结束于 startDate 前一天，否则从 startDate（有时）开始
     */
    public DynamicObject getCustAccount(DynamicObject src, long useOrgId, Date startDate, boolean isExitBiz, DynamicObject dbObj) {
        // The copy keeps src's start date when isExitBiz is true and ends on the day before
        // startDate; for example, a startDate on the first day of a month gives an end date on the
        // last day of the previous month, so the old and new versions do not overlap; isExitBiz
        // therefore needs a non-null startDate.
        DynamicObject cust = copy(src, useOrgId);
        if (isExitBiz) {
            cust.set("enddate", dayBefore(startDate));
        } else if (startDate != null) {
            cust.set("startdate", startDate);
        }
        long srcId = src.getLong("id");
        custAccountMap.put(srcId, cust);
        // The creating organisation is taken from the stored copy when there is one, and from src
        // otherwise; it is keyed by the source id, so a second copy of the same source overwrites
        // both this entry and custAccountMap.
        accCreateOrgIds.put(srcId, (dbObj != null ? dbObj : src).getLong("createorg_id"));
        // Maps the copy's new id back to its source, so the references from the old account can
        // later be moved to the new one.
        newAcctOldAcctId.put(cust.getLong("id"), srcId);
        custVersAccounts.add(cust);
        return cust;
    }

    /**
     * 为使用组织生成新版本：从 startDate 到结束日期
     */
    public DynamicObject getVersAccount(DynamicObject account, long useOrgId, Date startDate, long oldId) {
        // The version gets the standard open end date from AccountVersionUtil, which is the value
        // the validator and the update import use to find the current account.
        DynamicObject vers = copy(account, useOrgId);
        vers.set("startdate", startDate);
        vers.set("enddate", AccountVersionUtil.getEndDate());
        newAcctOldAcctId.put(vers.getLong("id"), oldId);
        custVersAccounts.add(vers);
        return vers;
    }

    /**
     * 叶子上级下新增科目：版本化时上级的叶子版本结束、非叶子版本开始并作为新科目的上级；
     * 否则上级不再是叶子，新科目取上级的开始日期
     */
    public void custVersAccount(DynamicObject parent, long useOrgId, DynamicObject account, Date startDate, boolean isVersionAddLeaf) {
        // With versioning, the parent is split into a customised copy ending the day before
        // startDate, and a new version from startDate that is no longer a leaf; the new child is
        // then hung under that version, and both copies are queued in custVersAccounts.
        if (isVersionAddLeaf) {
            getCustAccount(parent, useOrgId, startDate, true, null);
            DynamicObject vers = getVersAccount(parent, useOrgId, startDate, parent.getLong("id"));
            vers.set("isleaf", false);
            account.set("parent", vers);
        } else {
            // Without versioning, the parent itself is edited and queued as a plain update, and
            // the child inherits the parent's start date rather than the startDate argument, which
            // is ignored here.
            parent.set("isleaf", false);
            updateAccounts.add(parent);
            account.set("startdate", parent.get("startdate"));
        }
    }

    /**
     * 记录引用变更参数：每个组织、科目表一个，原科目 -> 新科目
     */
    public void prepareServiceParam(long orgId, long tableId, Date startDate, long newId, long oldId) {
        // One parameter object per organisation and account table pair, keyed as "orgId_tableId";
        // repeated calls share it, the last startDate wins, and a repeated oldId keeps only the
        // latest newId.
        AccountTableRefServiceParam param = refServiceParam.computeIfAbsent(orgId + "_" + tableId,
                k -> new AccountTableRefServiceParam(orgId, tableId));
        param.setStartDate(startDate);
        param.getAccountIdMap().put(oldId, newId);
    }

    /** 复制科目：新ID，同一主科目，创建组织与使用组织为 useOrgId */
    private static DynamicObject copy(DynamicObject src, long useOrgId) {
        DynamicObject copy = copyValues(src);
        // Only id, createorg and useorg differ from the source; masterid and all other fields are
        // copied unchanged, so the copy stays under the same master account.
        copy.set("id", Storage.newId());
        copy.set("createorg", useOrgId);
        copy.set("useorg", useOrgId);
        return copy;
    }

    private static DynamicObject copyValues(DynamicObject src) {
        DynamicObject copy = new DynamicObject(src.getDataEntityType());
        for (DynamicProperty property : src.getDataEntityType().getProperties().values()) {
            Object value = property.getValue(src);
            // Entry rows are copied recursively into the copy's own collection, with their ids
            // cleared so that the copy's rows do not carry the source rows' ids.
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) property.getValue(copy);
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    DynamicObject newRow = copyValues(row);
                    newRow.set("id", null);
                    rows.add(newRow);
                }
            } else if (value instanceof ILocaleString) {
                LocaleString text = new LocaleString();
                text.putAll((ILocaleString) value);
                property.setValue(copy, text);
            } else {
                // All other values, including referenced objects, are assigned as they are, so the
                // source and the copy share the same referenced instances.
                property.setValue(copy, value);
            }
        }
        return copy;
    }

    private static Date dayBefore(Date date) {
        // Calendar subtracts a calendar day in the default time zone and rolls over month and year
        // boundaries.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DATE, -1);
        return calendar.getTime();
    }
}
