/*
 * Tells whether a common dimension is in use: the account tables whose common-dimension rows refer to
 * it, by its id or by its number.
 */
package kd.fi.bd.util;

import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ComAssistRefChecker {

    /**
     * 公共维度被科目表引用时返回提示，未被引用时返回空
     */
    public static Optional<String> checkComAssistRef(String number, long id) {
        QFilter filter = new QFilter("comassistentry.comassist", "=", id);
        filter.or("comassistentry.comassistnumber", "=", number);
        Set<String> tables = new LinkedHashSet<>();
        for (DynamicObject table : QueryServiceHelper.query("bd_accounttable", "number", filter.toArray(), "number")) {
            tables.add(table.getString("number"));
        }
        if (tables.isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(ResManager.loadKDString("公共维度“%1$s”已被科目表“%2$s”引用。", "ComAssistRefChecker_0",
                "fi-bd-opplugin", number, String.join("、", tables)));
    }
}
