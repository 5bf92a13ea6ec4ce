/*
 * Sheet handler of the older by-column account import: a column whose header is the number of an
 * assist-dimension type (bd_asstacttype) gives the account one checkitementry row of that dimension
 * for each non-empty cell, as the rows are read; other columns are read as the platform reads them.
 */
package kd.fi.bd.opplugin;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.form.plugin.impt.HeartBeat;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.form.plugin.impt.ImportSheetHandler;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.opplugin.accountimport.AccImportByColumnHelper;

public class AccountBatchImportSheetHandler extends ImportSheetHandler {

    /**
     * 核算维度类型编码
     */
    private final Set<String> asstTypeNumbers = new HashSet<>(16);

    public AccountBatchImportSheetHandler(ImportContext ctx, MainEntityType type, String url, Map<String, Object> option, HeartBeat heartbeat) {
        super(ctx, type, url);
        for (DynamicObject asstType : QueryServiceHelper.query("bd_asstacttype", "number", null)) {
            asstTypeNumbers.add(asstType.getString("number"));
        }
    }

    @Override
    protected void put(JSONObject data, String key, String value) {
        if (type.getProperty(key) != null || !asstTypeNumbers.contains(key)) {
            super.put(data, key, value);
            return;
        }
        AccImportByColumnHelper.addAssistEntry(data, key);
    }
}
