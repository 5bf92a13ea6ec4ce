/*
 * Stand-in for the platform's batch import. run() makes the entity's import plug-in, which reads
 * each file (the first sheet) into bill data, cuts it into batches of getBatchImportSize() and
 * hands each batch to save(rows, logger); the default save runs the save web API's operation on
 * each row. A batch whose save throws is logged and counted failed.
 */
package kd.bos.form.plugin.impt;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.operate.webapi.AbstractOperateWebApi;
import kd.bos.impt.ExcelReader;

public class BatchImportPlugin {
    protected ImportContext ctx;

    /** Imports the files into the entity through its import plug-in; the logs by file. */
    public static Map<String, ImportLogger> run(String entity, List<String> files, Map<String, Object> option) {
        String pluginName = EntityMetadataCache.getDataEntityType(entity).getImportPlugin();
        BatchImportPlugin plugin;
        try {
            plugin = pluginName == null ? new BatchImportPlugin() : (BatchImportPlugin) Class.forName(pluginName).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        plugin.ctx = new ImportContext(entity, files, option);
        plugin.resolveExcel();
        for (String url : files) {
            List<ImportBillData> rows = plugin.ctx.getBillData(url);
            ImportLogger logger = plugin.ctx.getLogger(url);
            for (int start = 0; start < rows.size(); start += plugin.getBatchImportSize()) {
                List<ImportBillData> batch = new ArrayList<>(rows.subList(start, Math.min(rows.size(), start + plugin.getBatchImportSize())));
                try {
                    plugin.save(batch, logger);
                } catch (RuntimeException e) {
                    logger.log(batch.get(0).getStartIndex(), e.getMessage());
                    logger.setFailed(logger.getFailed() + batch.size());
                }
            }
        }
        return plugin.ctx.getLoggers();
    }

    protected int getBatchImportSize() {
        return 100;
    }

    protected boolean isForceBatch() {
        return false;
    }

    public List<String> getDefaultLockUIs() {
        return new ArrayList<>();
    }

    protected MainEntityType buildMainEntityType(JSONObject billData) {
        return EntityMetadataCache.getDataEntityType(ctx.getEntity());
    }

    protected void resolveExcel() {
        MainEntityType type = buildMainEntityType(null);
        for (String url : ctx.getAllUrls()) {
            try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(url)) {
                new ExcelReader().read(in, new ImportSheetHandler(ctx, type, url));
            } catch (Exception e) {
                ctx.getLogger(url).log(0, e.getMessage());
            } finally {
                ctx.setResolveComplete(url);
            }
        }
    }

    public AbstractOperateWebApi getSaveWebApi() {
        return new AbstractOperateWebApi();
    }

    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        OperateOption option = OperateOption.create();
        ctx.getOption().forEach((k, v) -> option.setVariableValue(k, String.valueOf(v)));
        return getSaveWebApi().execute(buildMainEntityType(null), rowdatas, logger, option);
    }
}
