/*
 * Account version rules for the account save: what counts as a rename, a shared control strategy or
 * a later version; the dates a version range runs between; the descendants of an account; and the
 * account's use range (assignments to and exclusions from organisations, written to the platform's
 * base-data use range).
 *
 * Use-range parameters: an assignment row is {createorg, account id, use org, assigning org,
 * control strategy, "0", 0}; an exclusion row is {account id, its creating org, excluded org}.
 */
package kd.fi.bd.util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * Static helpers used around the account save. Where a method writes use ranges, the rows come
 * from getExcParams and getUseregParams.
 */
public class AccountVersionUtil {
    private static final String ENTITY = "bd_accountview";
    /** 系统属性：保存后按组织重建科目使用范围 */
    private static final String REBUILD_USE_RANGE = "fi.bd.account.rebuildUseRange";

    /**
     * 名称是否修改（空的语种不计）
     */
    public static boolean isNameChanged(DynamicObject account, DynamicObject dbObj) {
        // A null dbObj, meaning nothing is stored, counts as no rename. Both names become maps
        // without empty languages, so {zh_CN: "现金", en_US: ""} equals {zh_CN: "现金"}.
        return dbObj != null && !texts(account.getLocaleString("name")).equals(texts(dbObj.getLocaleString("name")));
    }

    private static Map<String, String> texts(ILocaleString text) {
        Map<String, String> result = new HashMap<>();
        if (text != null) {
            text.forEach((k, v) -> {
                if (v != null && !v.isEmpty()) {
                    result.put(k, v);
                }
            });
        }
        return result;
    }

    /**
     * 控制策略为共享（5 全局共享、6 管控范围内共享）
     */
    public static boolean isShareCtrlStrategy(DynamicObject account) {
        // The strategy is compared as text, so null or any value other than "5" or "6" gives
        // false.
        String strategy = account.getString("ctrlstrategy");
        return "5".equals(strategy) || "6".equals(strategy);
    }

    /**
     * 版本化时在叶子科目下新增科目
     */
    public static boolean isVersionAddLeaf(boolean isVersioning, DynamicObject account) {
        DynamicObject parent = account.getDynamicObject("parent");
        // True only while versioning, for an account not loaded from the database whose parent is
        // a leaf. An account with no parent gives false.
        return isVersioning && !account.getDataEntityState().getFromDatabase() && parent != null && parent.getBoolean("isleaf");
    }

    /**
     * 是否已版本化：同一主科目下有更早开始的科目
     */
    public static boolean isAccountVersionalized(DynamicObject account) {
        // An account with no startdate is never treated as versioned and the query is skipped.
        // Otherwise, any account with the same masterid that starts earlier counts.
        return account.getDate("startdate") != null && QueryServiceHelper.exists(ENTITY, new QFilter("masterid", "=",
                account.getLong("masterid")).and("startdate", "<", account.getDate("startdate")).toArray());
    }

    /**
     * 版本的初始开始日期
     */
    public static Date getInitBeginDate() {
        return date(1900, 1, 1);
    }

    /**
     * 当前版本的结束日期
     */
    public static Date getEndDate() {
        return date(2999, 12, 31);
    }

    private static Date date(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        // clear() zeroes the time fields, so the result is midnight local time on that day. The
        // month is given as month - 1 because Calendar months start at 0.
        calendar.clear();
        calendar.set(year, month - 1, day);
        return calendar.getTime();
    }

    /**
     * 科目表中长编码在该科目之下、且上级链回到该科目的所有下级科目ID（按级次）
     */
    public static List<Long> getAllSubAccts(Object accountId) {
        List<Long> ids = new ArrayList<>();
        DynamicObject account = BusinessDataServiceHelper.loadSingle(accountId, ENTITY);
        if (account == null) {
            return ids;
        }
        // Backslash, percent and underscore in the long number are escaped so LIKE matches them
        // literally, and then "\_%" is appended. For example, "1001" becomes "1001\_%", which
        // matches 1001_01 but not 10010.
        String prefix = account.getString("longnumber").replaceAll("([\\\\%_])", "\\\\$1") + "\\_%";
        Set<Long> tree = new HashSet<>();
        tree.add(account.getLong("id"));
        // Rows come sorted by level, so a parent is met before its children. A row is kept only
        // when its parent is already in the tree, and the account itself is never in the result.
        for (DynamicObject sub : QueryServiceHelper.query(ENTITY, "id,parent", new QFilter("accounttable", "=",
                account.getLong("accounttable_id")).and("longnumber", "like", prefix).toArray(), "level")) {
            if (tree.contains(sub.getLong("parent"))) {
                tree.add(sub.getLong("id"));
                ids.add(sub.getLong("id"));
            }
        }
        return ids;
    }

    /**
     * 清除科目的基础数据缓存：all 为全部组织，否则为给定组织
     */
    public static void clearBaseDataCache(boolean all, Set<Long> orgIds) {
        // When all is true, null is passed as the organisation set so the cache is cleared for
        // every organisation; otherwise only orgIds is cleared.
        BaseDataServiceHelper.clearCache(ENTITY, all ? null : orgIds);
    }

    public static boolean isRebuildDataUseRangeSystemProperty() {
        // Boolean.getBoolean reads a JVM system property. It is true only when the property is set
        // to "true", ignoring case, and an absent property gives false.
        return Boolean.getBoolean(REBUILD_USE_RANGE);
    }

    /**
     * 各组织使用的（自建或分配、未排除）、与该科目同一主科目的科目：组织 -> 科目ID（最新开始的）
     */
    public static Map<Long, Long> getAssignAcctUseOrgId(Long accountId, Set<Long> orgIds) {
        Map<Long, Long> result = new HashMap<>();
        // When the account is not found, the loop runs over an empty set and an empty map is
        // returned.
        DynamicObject account = QueryServiceHelper.queryOne(ENTITY, "masterid", new QFilter("id", "=", accountId).toArray());
        for (Long orgId : account == null ? new HashSet<Long>() : orgIds) {
            // For each organisation, sorting by startdate descending with a limit of 1 keeps only
            // the latest-starting version that organisation may use. Organisations with no such
            // version are left out of the map.
            List<Object> ids = QueryServiceHelper.queryPrimaryKeys(ENTITY, new QFilter[]{new QFilter("masterid", "=",
                    account.getLong("masterid")), BaseDataServiceHelper.getBaseDataFilter(ENTITY, orgId)}, "startdate desc", 1);
            if (!ids.isEmpty()) {
                result.put(orgId, (Long) ids.get(0));
            }
        }
        return result;
    }

    /**
     * 分配参数：把科目分配给各组织（isSelf 为 false 时不含使用组织自身）
     */
    public static List<Object[]> getUseregParams(List<Object[]> params, Map<Long, Long> orgToAcct, long accountId,
            long useOrgId, String ctrlStrategy, boolean isSelf) {
        // A null params starts a new list. Otherwise rows are appended to the given list, and that
        // same list is returned.
        List<Object[]> result = params == null ? new ArrayList<>() : params;
        for (Long orgId : orgToAcct.keySet()) {
            // Comparing the Long key with the long useOrgId unboxes the key, so this is a value
            // comparison. With isSelf false, orgs {100, 200} and useOrgId 100, only the row for
            // 200 is added.
            if (isSelf || orgId != useOrgId) {
                result.add(new Object[]{useOrgId, accountId, orgId, useOrgId, ctrlStrategy, "0", 0});
            }
        }
        return result;
    }

    /**
     * 排除参数：各组织不再使用该科目
     */
    public static List<Object[]> getExcParams(List<Object[]> params, Set<Long> orgIds, Long accountId, Long createOrgId) {
        List<Object[]> result = params == null ? new ArrayList<>() : params;
        for (Long orgId : orgIds) {
            result.add(new Object[]{accountId, createOrgId, orgId});
        }
        return result;
    }

    /**
     * 写入使用范围：先排除，后分配
     */
    public static void doAssign(List<Object[]> excParams, List<Object[]> useRegParams) {
        // Exclusions are written before assignments. exc[0] and exc[2] are the account and
        // organisation of an exclusion row, and use[1] and use[2] are those of an assignment row.
        for (Object[] exc : excParams) {
            BaseDataServiceHelper.saveUseRange(ENTITY, (Long) exc[0], (Long) exc[2], true);
        }
        for (Object[] use : useRegParams) {
            BaseDataServiceHelper.saveUseRange(ENTITY, (Long) use[1], (Long) use[2], false);
        }
    }

    /**
     * 按排除、分配参数刷新使用范围
     */
    public static void refreshBaseDataUseRange(List<Object[]> excRegs, List<Object[]> useRegs) {
        doAssign(excRegs, useRegs);
        Set<Long> orgIds = new HashSet<>();
        // Organisations from both lists go into one set, so each organisation is refreshed once.
        excRegs.forEach(exc -> orgIds.add((Long) exc[2]));
        useRegs.forEach(use -> orgIds.add((Long) use[2]));
        refresh(orgIds);
    }

    /**
     * 共享科目刷新使用范围：{新科目ID, 原科目ID, 组织集合}
     */
    @SuppressWarnings("unchecked")
    public static void refreshBaseDataUseRange(List<Object[]> shareParams) {
        Set<Long> orgIds = new HashSet<>();
        // Only the third element, the organisation collection, is read here; the new and original
        // account ids are not used.
        shareParams.forEach(share -> orgIds.addAll((Collection<Long>) share[2]));
        refresh(orgIds);
    }

    private static void refresh(Set<Long> orgIds) {
        // An empty set makes no platform call.
        if (!orgIds.isEmpty()) {
            BaseDataServiceHelper.refreshBaseDataUseRange(ENTITY, new ArrayList<>(orgIds));
        }
    }
}
