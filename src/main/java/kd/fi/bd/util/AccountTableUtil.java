/*
 * Account-table reads shared by the account-table save checks: the stored tables, the tables that
 * account books use, their common-dimension rows as CommonAssist, and the common-dimension licence.
 */
package kd.fi.bd.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper.LicenseCheckResult;
import kd.fi.bd.vo.CommonAssist;

/**
 * Read helpers for the account-table save checks. None of them changes stored data.
 */
public class AccountTableUtil {
    /** 公共维度的许可分组 */
    private static final String COMASSIST_LICENSE_GROUP = "fi_bd_comassist";

    /**
     * 数据库中的科目表，key: 科目表id
     */
    public static Map<Long, DynamicObject> getAccountTableFromDB(Set<Long> ids, String properties) {
        // Tables not in the database are absent from the map, so a null get marks an id that is
        // not stored. The properties argument lists the fields loaded for each table.
        Map<Long, DynamicObject> tables = new HashMap<>(8);
        QFilter filter = new QFilter("id", "in", ids);
        for (DynamicObject table : BusinessDataServiceHelper.load("bd_accounttable", properties, filter.toArray())) {
            tables.put(table.getLong("id"), table);
        }
        return tables;
    }

    /**
     * 已被会计账簿使用的科目表id
     */
    public static Set<Long> getUsedAccountTableId(Set<Long> ids) {
        Set<Long> used = new HashSet<>(8);
        // Each account book adds its table id. The set drops repeats when several books share a
        // table, and ids used by no book are left out.
        QFilter filter = new QFilter("accounttable", "in", ids);
        for (DynamicObject book : QueryServiceHelper.query("bd_accountbook", "accounttable", filter.toArray())) {
            used.add(book.getLong("accounttable"));
        }
        return used;
    }

    /**
     * 公共维度分录按顺序转为公共维度对象
     */
    public static List<CommonAssist> createCommonAssist(DynamicObjectCollection entries) {
        // Gives one CommonAssist per entry, in entry order.
        List<CommonAssist> comAssists = new ArrayList<>(entries.size());
        for (DynamicObject row : entries) {
            String valueSource = row.getString("valuesource_id");
            // A valuesource_id that is null, empty or "0" counts as unset, and
            // assistantvaluesource_id is used instead. For example, "0" with an assistant value of
            // "88" gives a value source of "88".
            if (valueSource == null || valueSource.isEmpty() || "0".equals(valueSource)) {
                valueSource = row.getString("assistantvaluesource_id");
            }
            comAssists.add(new CommonAssist(row.getLong("comassist_id"), row.getString("comassistnumber"),
                    row.getString("comassistname"), row.getString("valuesourcetype"), valueSource,
                    row.getBoolean("isbalance"), row.getBoolean("isrequire"), row.getBoolean("accheck")));
        }
        return comAssists;
    }

    /**
     * 是否有公共维度的许可
     */
    public static LicenseCheckResult getHasLicense() {
        // Returns the licence service's answer for the fi_bd_comassist group unchanged, so the
        // caller decides what to do with it.
        return LicenseServiceHelper.checkPerformGroup(COMASSIST_LICENSE_GROUP);
    }
}
