/*
 * Save web API of the account update-import: a row whose number, account table and creating
 * organisation match a stored current account updates that account with the row's values; any
 * other row is a new account.
 */
package kd.fi.bd.opplugin.accountimport;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.form.operate.webapi.AbstractOperateWebApi;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bd.util.AccountVersionUtil;

public class AccountBatchUpdateImportSavePlugin extends AbstractOperateWebApi {

    @Override
    protected DynamicObject getDataEntity(MainEntityType type, JSONObject data) {
        // The QueryEntityType wrapper used by the by-column import is unwrapped, so both the row's
        // object and the lookup use the plain account entity.
        MainEntityType mainType = type instanceof QueryEntityType ? ((QueryEntityType) type).getMainEntityType() : type;
        DynamicObject account = super.getDataEntity(mainType, data);
        // A stored account matches when it has the row's number, account table number and creating
        // organisation number, and the open end date, so only the current version can match.
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(mainType.getName(), "id", new QFilter[]{
                new QFilter("number", "=", data.getString("number")),
                new QFilter("accounttable.number", "=", number(data, "accounttable")),
                new QFilter("createorg.number", "=", number(data, "createorg")),
                new QFilter("enddate", "=", AccountVersionUtil.getEndDate())});
        // With no current match, the object built from the row is saved as a new account.
        if (stored == null) {
            return account;
        }
        // 已存在的当前科目：以导入行的值更新
        for (String key : data.keySet()) {
            DynamicProperty property = mainType.getProperty(key);
            if (property == null) {
                continue;
            }
            // Entry properties are replaced as a whole: the stored rows are cleared and the row's
            // rows added, so any stored entry the file leaves out disappears.
            if (property.isEntry()) {
                DynamicObjectCollection rows = stored.getDynamicObjectCollection(property.getName());
                rows.clear();
                rows.addAll(account.getDynamicObjectCollection(property.getName()));
            } else {
                // Simple fields take the value that the platform converted from the row, not the
                // raw JSON text.
                stored.set(property.getName(), account.get(property.getName()));
            }
        }
        return stored;
    }

    private static String number(JSONObject data, String ref) {
        // Gives null when the row has no such reference object or the object has no number.
        JSONObject value = data.getJSONObject(ref);
        return value == null ? null : value.getString("number");
    }
}
