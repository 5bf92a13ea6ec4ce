/*
 * Account queries shared by the account jobs: the accounts an organisation may use, by table and date.
 */
package kd.fi.bd.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class AccountUtils {
    private static final String ENTITY = "bd_accountview";

    /**
     * 组织可使用的科目
     */
    public static QFilter getBaseDataFilter(long orgId) {
        // Delegates to the platform's base-data filter for bd_accountview, which limits rows to
        // those the organisation may use.
        return BaseDataServiceHelper.getBaseDataFilter(ENTITY, orgId);
    }

    /**
     * 组织在科目表下可使用的科目ID
     */
    public static Set<Long> queryAccountIds(long orgId, long accountTableId, List<QFilter> filters) {
        // The caller's list is copied, so adding the table and organisation conditions never
        // changes it. A null list counts as no extra filters.
        List<QFilter> all = filters == null ? new ArrayList<>() : new ArrayList<>(filters);
        all.add(new QFilter("accounttable", "=", accountTableId));
        all.add(getBaseDataFilter(orgId));
        Set<Long> ids = new HashSet<>();
        // Each primary key is cast to Long, and the set merges any repeats.
        for (Object id : QueryServiceHelper.queryPrimaryKeys(ENTITY, all.toArray(new QFilter[0]), null, -1)) {
            ids.add((Long) id);
        }
        return ids;
    }

    /**
     * 组织在科目表下指定日期可使用的科目ID（开始日期 <= 日期 <= 结束日期）
     */
    public static Set<Long> getAccountIdSet(long orgId, long accountTableId, Date date, List<QFilter> filters) {
        List<QFilter> all = filters == null ? new ArrayList<>() : new ArrayList<>(filters);
        // A null date adds no date conditions. Otherwise both bounds are inclusive, so an account
        // whose enddate equals the date still counts.
        if (date != null) {
            all.add(new QFilter("startdate", "<=", date));
            all.add(new QFilter("enddate", ">=", date));
        }
        return queryAccountIds(orgId, accountTableId, all);
    }
}
