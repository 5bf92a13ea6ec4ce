/*
 * Pre-validation of imported account rows: remembers each row's dimension numbers under its account
 * table and account number, and reports a dimension listed twice in a row or an account number that
 * an earlier row of the same account table already had.
 */
package kd.fi.bd.opplugin.accountimport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;

public class AccountImportContext {

    /**
     * @param row       导入行数据
     * @param currEntry 科目表编码 -> 科目编码 -> 核算维度编码
     * @return 行号 -> 错误信息（无错误时为空）
     */
    public static Map<Integer, String> setImportAccAssist(JSONObject row, Map<String, Map<String, List<String>>> currEntry) {
        StringBuilder msg = new StringBuilder();
        List<String> dims = new ArrayList<>(8);
        JSONArray entries = row.getJSONArray("checkitementry");
        for (int i = 0; entries != null && i < entries.size(); i++) {
            JSONObject item = entries.getJSONObject(i).getJSONObject("asstactitem");
            String dim = item == null ? null : item.getString("number");
            if (dim == null) {
                continue;
            }
            if (!dims.contains(dim)) {
                dims.add(dim);
            } else if (msg.indexOf(dim) < 0) {
                msg.append(String.format(ResManager.loadKDString("核算维度%s重复。", "AccountImportContext_0", "fi-bd-opplugin"), dim));
            }
        }
        String table = row.getJSONObject("accounttable").getString("number");
        String number = row.getString("number");
        Map<String, List<String>> accounts = currEntry.computeIfAbsent(table, k -> new HashMap<>(8));
        if (accounts.containsKey(number)) {
            msg.append(String.format(ResManager.loadKDString("科目表%1$s中科目编码%2$s与前面的行重复。", "AccountImportContext_1", "fi-bd-opplugin"), table, number));
        } else {
            accounts.put(number, dims);
        }
        Map<Integer, String> errors = new HashMap<>(2);
        if (msg.length() > 0) {
            errors.put(row.getInteger("rowNum"), msg.toString());
        }
        return errors;
    }
}
