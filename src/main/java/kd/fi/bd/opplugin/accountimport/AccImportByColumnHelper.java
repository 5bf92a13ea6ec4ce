/*
 * Reads account files laid out by column: after the account's own columns, each column whose header
 * is the number of an assist-dimension type (bd_asstacttype) stands for that dimension. The reader
 * keeps a row's non-empty dimension cells aside; transColumn2Entry turns them into checkitementry rows.
 */
package kd.fi.bd.opplugin.accountimport;

import java.io.InputStream;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.form.plugin.impt.ImportSheetHandler;
import kd.bos.impt.ExcelReader;
import kd.bos.logging.Log;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The import plug-in uses getImportEntityType to widen the entity, resolveExcel to read the files,
 * and transColumn2Entry to turn the dimension columns it kept into entries before the rows are
 * saved.
 */
public class AccImportByColumnHelper {

    /**
     * 行数据中暂存核算维度列（维度编码，按列的顺序）的键
     */
    private static final String ASST_COLUMNS = "asstcolumns";

    /**
     * 科目实体加上每个核算维度类型编码一列
     */
    public MainEntityType getImportEntityType(MainEntityType type) {
        // One string field is added per assist-dimension type number, which gives the reader a
        // column for each dimension type that currently exists.
        JSONObject fields = new JSONObject();
        for (DynamicObject asstType : QueryServiceHelper.query("bd_asstacttype", "number", null)) {
            fields.put(asstType.getString("number"), "string");
        }
        JSONObject definition = new JSONObject();
        definition.put("table", type.getAlias());
        definition.put("fields", fields);
        // The widened type wraps the account entity; ColumnSheetHandler treats a field as a
        // dimension column when it exists on this wrapper but not on the account entity itself.
        return new QueryEntityType(type, definition);
    }

    public void resolveExcel(ImportContext ctx, Log log, MainEntityType type) {
        for (String url : ctx.getAllUrls()) {
            // Each file is read on its own: a failure is logged and written to that file's import
            // log, then the next URL is read, and finally marks the URL resolved whether reading
            // succeeded or failed.
            try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(url)) {
                new ExcelReader().read(in, new ColumnSheetHandler(ctx, type, url));
            } catch (Exception e) {
                log.error("resolve excel by column failed: {}", url, e);
                ctx.getLogger(url).log(0, e.getMessage());
            } finally {
                ctx.setResolveComplete(url);
            }
        }
    }

    public void transColumn2Entry(List<ImportBillData> rows) {
        for (ImportBillData row : rows) {
            JSONObject data = row.getData();
            // Removing the key both fetches the column list and keeps the temporary key out of the
            // row data; rows without dimension columns are skipped.
            JSONArray columns = (JSONArray) data.remove(ASST_COLUMNS);
            if (columns == null) {
                continue;
            }
            // Entries are added in column order, and the cell value plays no part; for dimension
            // columns X and Y, the row gains two entries whose asstactitem numbers are X and Y.
            for (Object number : columns) {
                addAssistEntry(data, (String) number);
            }
        }
    }

    /**
     * 列转分录：一个维度列转为一行核算维度
     */
    public static void addAssistEntry(JSONObject data, String asstTypeNumber) {
        // Appends to an existing checkitementry array or starts a new one, then puts it back;
        // duplicates are not checked here, and AccountImportContext reports them.
        JSONArray entries = data.containsKey("checkitementry") ? data.getJSONArray("checkitementry") : new JSONArray();
        JSONObject item = new JSONObject();
        item.put("number", asstTypeNumber);
        JSONObject entry = new JSONObject();
        entry.put("asstactitem", item);
        entries.add(entry);
        data.put("checkitementry", entries);
    }

    /**
     * 维度列（导入实体有、科目实体没有的列）暂存到 ASST_COLUMNS，其余列按平台方式读取
     */
    private static class ColumnSheetHandler extends ImportSheetHandler {
        private final MainEntityType importType;

        ColumnSheetHandler(ImportContext ctx, MainEntityType importType, String url) {
            // The platform reader gets the plain account entity, so inside put, "type" sees only
            // account fields while importType also sees the dimension fields.
            super(ctx, importType instanceof QueryEntityType ? ((QueryEntityType) importType).getMainEntityType() : importType, url);
            this.importType = importType;
        }

        @Override
        protected void put(JSONObject data, String key, String value) {
            // Only the header key is kept, never the cell value, because a dimension column only
            // says which dimension the account uses.
            if (type.getProperty(key) == null && importType.getProperty(key) != null) {
                if (!data.containsKey(ASST_COLUMNS)) {
                    data.put(ASST_COLUMNS, new JSONArray());
                }
                data.getJSONArray(ASST_COLUMNS).add(key);
            } else {
                super.put(data, key, value);
            }
        }
    }
}
