/* Stand-in for the platform's import context: the entity, the files, the option, and per file its bill data and log. */
package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.plugin.ImportLogger;

public class ImportContext {
    private final String entity;
    private final List<String> urls;
    private final Map<String, Object> option;
    private final Map<String, List<ImportBillData>> billData = new LinkedHashMap<>();
    private final Map<String, ImportLogger> loggers = new LinkedHashMap<>();

    public ImportContext(String entity, List<String> urls, Map<String, Object> option) {
        this.entity = entity;
        this.urls = urls;
        this.option = option;
        urls.forEach(url -> loggers.put(url, new ImportLogger()));
    }

    public String getEntity() {
        return entity;
    }

    public List<String> getAllUrls() {
        return urls;
    }

    public Map<String, Object> getOption() {
        return option;
    }

    public ImportLogger getLogger(String url) {
        return loggers.get(url);
    }

    public Map<String, ImportLogger> getLoggers() {
        return loggers;
    }

    public void addBillData(String url, ImportBillData data) {
        billData.computeIfAbsent(url, k -> new ArrayList<>()).add(data);
    }

    public List<ImportBillData> getBillData(String url) {
        return billData.getOrDefault(url, new ArrayList<>());
    }

    /** The import here runs in order (read, then save), so a file's completion needs no record. */
    public void setResolveComplete(String url) {
    }
}
