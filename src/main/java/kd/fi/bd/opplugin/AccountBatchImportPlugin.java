/*
 * Customizes the platform's batch import for account data. It forces batched import of up to 10000
 * rows, optionally swaps in a by-column entity type, and picks an Excel parsing path from a bill
 * parameter and the uploaded file URLs. On save, each row is flagged with update_import,
 * optionally converted from columns to entries, pre-validated and grouped by account table number.
 * Each row is then passed alone to the parent save, and the per-row results are merged into one
 * ApiResult. The auxiliary-property map gathered while grouping is written to the distributed
 * report cache under a key scoped to the global session.
 */
package kd.fi.bd.opplugin;

import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.operate.webapi.AbstractOperateWebApi;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.HeartBeat;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.impt.ExcelReader;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.util.CollectionUtil;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.fi.bd.accountimport.AccountImportConfig;
import kd.fi.bd.cache.CacheHelper;
import kd.fi.bd.cache.CacheModule;
import kd.fi.bd.opplugin.accountimport.AccImportByColumnHelper;
import kd.fi.bd.opplugin.accountimport.AccountBatchUpdateImportSavePlugin;
import kd.fi.bd.opplugin.accountimport.AccountImportContext;
import kd.fi.bd.util.BillParamUtil;
import kd.fi.bd.util.DebugTrace;
import kd.fi.bd.util.DebugTraceHelper;

/**
 * <h>科目数据导入-批量导入插件扩展</h>
 */
public class AccountBatchImportPlugin extends BatchImportPlugin {

    private static final Log LOGGER = LogFactory.getLog(AccountBatchImportPlugin.class);
    /**
     * Prefix put in front of debug log messages written by this class.
     */
    private String PREFIX_LOG = "AccountBatchImportPlugin_";

    /**
     * Read once per instance from AccountImportConfig. This one flag chooses the entity type in
     * buildMainEntityType, the parser used in the by-column branch of resolveExcel, and whether
     * save converts columns to entries.
     */
    private final boolean enableNewAccCol = AccountImportConfig.IMPORT_NEW_BY_COLUMN.getBoolean();

    /**
     * Builds a new list on every call, holding only the control key radiofield2, which is returned
     * as the default set of locked UI controls.
     */
    public List<String> getDefaultLockUIs() {
        List<String> lockUIs = new ArrayList<>(2);
        lockUIs.add("radiofield2");
        return lockUIs;
    }

    /**
     * Always true, so the import is always split into batches of getBatchImportSize rows.
     */
    protected boolean isForceBatch() {
        return true;
    }

    /**
     * 每次导入1w条
     */
    protected int getBatchImportSize() {
        return 10000;
    }

    @Override
    protected MainEntityType buildMainEntityType(JSONObject billData) {
        // The parent's entity type is always built first; in by-column mode it is then passed
        // through AccImportByColumnHelper.getImportEntityType, otherwise it is returned unchanged.
        MainEntityType entityType = super.buildMainEntityType(billData);
        AccImportByColumnHelper helper = new AccImportByColumnHelper();
        return enableNewAccCol ? helper.getImportEntityType(entityType) : entityType;
    }

    @Override
    protected void resolveExcel() {

        // True when any uploaded file URL contains either of the two by-column labels. The labels
        // are loaded through ResManager, so the match depends on the active language resources.
        boolean impByLine = this.ctx.getAllUrls().stream()
                .anyMatch(url -> url.contains(ResManager.loadKDString("按列导入", "AccountBatchImportPlugin_2", "fi-bd-opplugin")) ||
                        url.contains(ResManager.loadKDString("按列引入", "AccountBatchImportPlugin_5", "fi-bd-opplugin")));
        // 兼容原有的逐行导入方式
        String columntoline = BillParamUtil.getStringValue("P9H6JC5EVP1", "fi.bd.account.batchimport.columntoline", "true");
        // The parent parser is used unless the parameter equals exactly "true" and a by-column
        // file is present. For example, a parameter of "false", or no matching URL, both fall back
        // to super.resolveExcel; the comparison is case-sensitive.
        if (!columntoline.equals("true") || !impByLine) {
            if (DebugTrace.enable()) {
                LOGGER.info(PREFIX_LOG + "columntoline");
            }
            super.resolveExcel();
        } else {
            // Built with null bill data. The result is handed either to the by-column helper or to
            // the per-file sheet handlers below.
            MainEntityType mainEntityType = this.buildMainEntityType(null);
            if (enableNewAccCol) {
                if (DebugTrace.enable()) {
                    LOGGER.info("new resolve excel.");
                }
                // In the new mode the helper parses every file itself, using the shared import
                // context and this class's logger.
                this.getAccImportByColumnHelper().resolveExcel(ctx, LOGGER, mainEntityType);
            } else {
                if (DebugTrace.enable()) {
                    LOGGER.info("old resolve excel.");
                }

                // Old by-column path: each URL is read on its own, so a failure in one file is
                // logged against that URL and the loop moves on to the next file.
                FileService service = FileServiceFactory.getAttachmentFileService();
                ExcelReader reader = this.getExcelReader();
                Map<String, Object> option = this.ctx.getOption();
                for (String url : this.ctx.getAllUrls()) {
                    try {
                        try (InputStream in = service.getInputStream(url)) {
                            // A QueryEntityType is unwrapped to its main entity type before the
                            // sheet handler gets it. The variable keeps the unwrapped value for
                            // later URLs.
                            if (mainEntityType instanceof QueryEntityType) {
                                mainEntityType = ((QueryEntityType) mainEntityType).getMainEntityType();
                            }
                            // Each file gets its own HeartBeat instance.
                            HeartBeat heartbeat = new HeartBeat();
                            reader.read(in, new AccountBatchImportSheetHandler(this.ctx, mainEntityType, url, option, heartbeat));
                        }
                    } catch (Exception e) {
                        // When stack traces are enabled, the whole exception is logged. Otherwise
                        // the exception's own message is used only if its cause is a
                        // KDBizException, and a generic parse-failure message is used for every
                        // other error.
                        if (SystemParamServiceHelper.isShowStackTrace()) {
                            this.ctx.getLogger(url).log(0, e);
                        } else {
                            Throwable cause = e.getCause();
                            String importErrMsg;
                            if (cause instanceof KDBizException) {
                                importErrMsg = e.getMessage();
                            } else {
                                importErrMsg = ResManager.loadKDString("解析异常，请查日志分析", "BatchImportPlugin_1", "bos-import");
                            }
                            this.ctx.getLogger(url).log(0, importErrMsg);
                        }
                        // An empty ImportBillData with zero counts is added, so the failed file
                        // still has an entry in the context's bill data.
                        this.ctx.addBillData(url, new ImportBillData(new JSONObject(), 0, 0));
                    } finally {
                        // Runs on success and on failure, so every URL is always marked as
                        // resolved.
                        this.ctx.setResolveComplete(url);
                    }
                }
            }
        }

    }

    /**
     * A new helper is created on every call. Being protected, a subclass can override this to
     * supply another helper.
     */
    protected AccImportByColumnHelper getAccImportByColumnHelper() {
        return new AccImportByColumnHelper();
    }

    /**
     * Factory for the Excel reader used by the old by-column path; it returns a new reader on
     * every call.
     */
    protected ExcelReader getExcelReader() {
        return new ExcelReader();
    }


    /**
     * Supplies the save operation as an AccountBatchUpdateImportSavePlugin bound to the
     * update_import operation number.
     */
    public AbstractOperateWebApi getSaveWebApi() {
        AbstractOperateWebApi saveWebApi = new AccountBatchUpdateImportSavePlugin();
        saveWebApi.setOperationNumber("update_import");
        return saveWebApi;
    }

    @Override
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        // Every row is marked before grouping, including rows that pre-validation later rejects.
        for (ImportBillData rowdata : rowdatas) {
            JSONObject data = rowdata.getData();
            data.put("update_import", "1");
        }
        if (enableNewAccCol) {
            AccImportByColumnHelper helper = new AccImportByColumnHelper();
            // Only in by-column mode are the rows converted in place from columns to entries, and
            // this happens before they are grouped and validated.
            helper.transColumn2Entry(rowdatas);
        }
        List<ApiResult> apiResults = new ArrayList<>(8);
        // Grouping throws KDBizException on the first row missing a required field, which aborts
        // the whole batch before any row is saved.
        Map<String, List<ImportBillData>> accTableBillDatas = groupByAccTableData(rowdatas, logger);
        // Runs across all groups and rows, numbering each Map row in the result data in save
        // order. For example, saves returning 1 and then 2 data maps yield dindex 0, then 1 and 2.
        // Groups come from a HashMap, so group order need not match input order.
        int dindex = 0;
        for (Map.Entry<String, List<ImportBillData>> entry : accTableBillDatas.entrySet()) {
            List<ImportBillData> rowDatas = entry.getValue();
            for (ImportBillData rowData : rowDatas) {
                if (DebugTrace.enable()) {
                    LOGGER.info("begin to process data: {}", DebugTraceHelper.toString(rowData));
                }
                // Each row is passed to the parent save alone, as a singleton list.
                ApiResult apiResult = super.save(Collections.singletonList(rowData), logger);
                // A null result is dropped and adds nothing to the merged data or messages.
                if (null != apiResult) {
                    Object data = apiResult.getData();
                    if (data instanceof List) {
                        List<?> resData = (List<?>) data;
                        for (Object dataMap : resData) {
                            if (dataMap instanceof Map) {
                                Map<String, Object> row = (Map<String, Object>) dataMap;
                                row.put("dindex", dindex++);
                            }
                        }
                    }
                    apiResults.add(apiResult);
                }
            }
        }
        return getApiResult(apiResults);
    }

    /**
     * Merges the per-row results. success is true only when no result failed, the error code
     * is taken only from successful results, failure messages are joined with ";", and all data
     * lists are concatenated. For example, success, failure "m", success gives success false with
     * message "m;". An empty input leaves success at the ApiResult default, with an empty message
     * and an empty data list.
     */
    private ApiResult getApiResult(List<ApiResult> apiResults) {
        ApiResult result = new ApiResult();
        List<Object> datas = new ArrayList<>(8);
        StringBuilder msg = new StringBuilder();
        for (ApiResult apiResult : apiResults) {
            if (apiResult.getSuccess()) {
                result.setErrorCode(apiResult.getErrorCode());
                result.setSuccess(msg.length() == 0);
            } else {
                msg.append(apiResult.getMessage()).append(";");
                result.setSuccess(apiResult.getSuccess());
            }
            Object data = apiResult.getData();
            if (Objects.nonNull(data)) {
                // Non-null data is cast to a List.
                datas.addAll((List<Object>) data);
            }
        }
        result.setMessage(msg.toString());
        result.setData(datas);
        return result;
    }

    /**
     * Checks each row and sorts it into a group keyed by account table number. Rows with
     * pre-validation errors go to the logger and are counted as failed instead of being grouped.
     * Within a group, rows keep their input order.
     */
    private Map<String, List<ImportBillData>> groupByAccTableData(List<ImportBillData> dataEntities, ImportLogger logger) {

        // currEntry 存同一账表已录入行科目辅助属性信息，便于后续校验
        Map<String, Map<String, List<String>>> currEntry = new HashMap<>(8);
        Map<String, List<ImportBillData>> accTableBillDatas = new HashMap<>(8);
        for (int i = 0; i < dataEntities.size(); i++) {
            ImportBillData billdata = dataEntities.get(i);
            JSONObject data = billdata.getData();
            JSONObject createOrg = data.getJSONObject("createorg");
            JSONObject accountTable = data.getJSONObject("accounttable");
            JSONObject accountType = data.getJSONObject("accounttype");
            // A row lacking any of the three reference objects stops the whole import, and the
            // error message carries the row's rowNum.
            if (createOrg == null || accountTable == null || accountType == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("模板中(第%s行)必须包含创建组织，科目表，科目类型。",
                        "AccountBatchImportPlugin_0", "fi-bd-opplugin"), data.get("rowNum")));
            }
            // Each reference object must carry a number key; the grouping key below depends on the
            // account table's number.
            if (!accountType.containsKey("number") || !accountTable.containsKey("number") || !createOrg.containsKey("number")) {
                throw new KDBizException(String.format(ResManager.loadKDString("模板(第%s行)格式错误，请使用正确的模板导入。",
                        "AccountBatchImportPlugin_1", "fi-bd-opplugin"), data.get("rowNum")));
            }
            // Fills currEntry with this row's auxiliary properties, so later rows of the same
            // account table are checked against earlier ones. It returns error messages keyed by
            // row.
            Map<Integer, String> errorMessageMap = AccountImportContext.setImportAccAssist(data, currEntry);
            if (DebugTrace.enable()) {
                LOGGER.info(PREFIX_LOG + data.get("number"), data.toJSONString());
            }
            if (!CollectionUtil.isEmpty(errorMessageMap)) {
                // 预校验存在错误信息，则记录错误并计为失败
                for (Map.Entry<Integer, String> erryMessageEntry : errorMessageMap.entrySet()) {
                    logger.log(erryMessageEntry.getKey(), erryMessageEntry.getValue());
                }
                // A row is counted as failed only once, however many messages it produced.
                logger.setFailed(logger.getFailed() + 1);
            } else {
                accTableBillDatas.computeIfAbsent(accountTable.getString("number"), k -> new ArrayList<>(8)).add(billdata);
            }
        }
        // 以accountupdateimport_开头的key缓存本次导入的分录辅助属性信息
        String cacheKey = "accountupdateimport_" + RequestContext.get().getGlobalSessionId();
        // The whole currEntry map is serialized to JSON, including entries from rows that failed
        // pre-validation.
        String currEntryInfo = SerializationUtils.toJsonString(currEntry);
        if (DebugTrace.enable()) {
            LOGGER.info("requestId: {}; accountImportEntryVo: {}", cacheKey, currEntryInfo);
        }
        CacheHelper.getDistributeCache(CacheModule.report).put(cacheKey, currEntryInfo);
        return accTableBillDatas;
    }
}
