/*
 * Stand-in for the account-table mapping enable engine (it rewrites other applications' data):
 * records a restore request (organisation, personalised flag, seq of the rows marked ischange)
 * and answers success with a report of them.
 */
package kd.fi.bd.accounttableref;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DispatchServiceHelper;

public class AccountTableRefOpService {
    public static Tuple<Boolean, Object> restoreAfterSave(DynamicObject restoreData, long orgId, boolean isPersonalized) {
        List<Integer> rows = new ArrayList<>();
        for (DynamicObject row : restoreData.getDynamicObjectCollection("mappingentry")) {
            if (row.getBoolean("ischange")) {
                rows.add(row.getInt("seq"));
            }
        }
        DispatchServiceHelper.record("fi", "bd", "AccountTableRefOpService", "restoreAfterSave", orgId, isPersonalized, rows);
        return new Tuple<>(true, "restored rows " + rows);
    }
}
