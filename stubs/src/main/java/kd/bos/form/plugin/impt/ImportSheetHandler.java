/*
 * Stand-in for the platform's import sheet handler: row 1 holds field keys ("number",
 * "createorg.number", "entry.field" for one entry row); each later non-empty row becomes one bill
 * data of the file, with its "rowNum".
 */
package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.impt.SheetHandler;

public class ImportSheetHandler extends SheetHandler {
    protected final ImportContext ctx;
    protected final MainEntityType type;
    protected final String url;
    protected List<String> headers = new ArrayList<>();

    public ImportSheetHandler(ImportContext ctx, MainEntityType type, String url) {
        this.ctx = ctx;
        this.type = type;
        this.url = url;
    }

    @Override
    public void handleRow(int rowNum, List<String> cells) {
        if (rowNum == 1) {
            headers = cells;
            return;
        }
        if (cells.stream().allMatch(String::isEmpty)) {
            return;
        }
        JSONObject data = new JSONObject();
        for (int i = 0; i < headers.size() && i < cells.size(); i++) {
            if (!cells.get(i).isEmpty()) {
                put(data, headers.get(i), cells.get(i));
            }
        }
        data.put("rowNum", rowNum);
        ctx.addBillData(url, new ImportBillData(data, rowNum, rowNum));
    }

    protected void put(JSONObject data, String key, String value) {
        int dot = key.indexOf('.');
        if (dot < 0) {
            data.put(key, value);
            return;
        }
        String head = key.substring(0, dot);
        DynamicProperty property = type.getProperty(head);
        if (property != null && property.isEntry()) {
            JSONArray rows = data.containsKey(head) ? data.getJSONArray(head) : new JSONArray();
            if (rows.isEmpty()) {
                rows.add(new JSONObject());
            }
            data.put(head, rows);
            put(rows.getJSONObject(0), key.substring(dot + 1), value);
        } else {
            JSONObject nested = data.containsKey(head) ? data.getJSONObject(head) : new JSONObject();
            data.put(head, nested);
            put(nested, key.substring(dot + 1), value);
        }
    }
}
