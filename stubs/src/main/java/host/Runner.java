/*
 * The start: plays the platform's part. Makes the database from the metadata, stores the script's
 * seed data, then runs its steps (operations, imports, shows) the way the platform would and prints
 * one line per step, followed by the calls recorded to other applications.
 * Usage: host.Runner <script.json>; paths in the script are relative to its folder.
 */
package host;

import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportData;
import kd.bos.orm.Storage;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class Runner {
    public static void main(String[] args) throws Exception {
        File script = new File(args[0]);
        String text = new String(Files.readAllBytes(script.toPath()), StandardCharsets.UTF_8);
        run(JSON.parseObject(text), script.getAbsoluteFile().getParentFile(), System.out);
    }

    public static void run(JSONObject script, File dir, PrintStream out) {
        Storage.connection();
        JSONObject user = script.getJSONObject("user");
        if (user != null) {
            RequestContext.login(user.getLongValue("id"), user.getString("name"));
        }
        seed(script.getJSONObject("data"));
        JSONArray steps = script.getJSONArray("steps");
        for (int i = 0; steps != null && i < steps.size(); i++) {
            out.println((i + 1) + ". " + step(steps.getJSONObject(i), dir));
            for (DispatchServiceHelper.Call call : DispatchServiceHelper.CALLS) {
                out.println("   call " + call);
            }
            DispatchServiceHelper.CALLS.clear();
        }
    }

    /** Stores the records as given, with no plug-in: {entity: [records]}. */
    public static void seed(JSONObject data) {
        if (data != null) {
            for (String entity : data.keySet()) {
                for (Object record : data.getJSONArray(entity)) {
                    MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
                    Storage.save(ImportData.fill(new DynamicObject(type), (JSONObject) record));
                }
            }
        }
    }

    private static String step(JSONObject step, File dir) {
        if (step.containsKey("op")) {
            return step.getString("op") + " " + step.getString("entity") + ": " + operate(step);
        }
        if (step.containsKey("import")) {
            StringBuilder text = new StringBuilder("import " + step.getString("import") + ":");
            importFiles(step, dir).forEach((file, log) -> text.append(" ").append(new File(file).getName()).append(" ").append(log));
            return text.toString();
        }
        String entity = step.getString("show");
        QFilter[] filters = step.containsKey("org")
                ? BaseDataServiceHelper.getBaseDataFilter(entity, step.getLong("org")).toArray() : null;
        StringBuilder text = new StringBuilder("show " + entity + ":");
        for (DynamicObject row : QueryServiceHelper.query(entity, step.getString("fields"), filters, "id")) {
            text.append("\n   ").append(JSON.toJSONStringWithDateFormat(row.rawValues(), "yyyy-MM-dd"));
        }
        return text.toString();
    }

    /** Runs an op step: "ids" load stored records, "data" records are edits of stored ones (by id) or new. */
    public static OperationResult operate(JSONObject step) {
        String entity = step.getString("entity");
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        List<DynamicObject> objs = new ArrayList<>();
        for (Object id : step.getJSONArray("ids") == null ? new JSONArray() : step.getJSONArray("ids")) {
            objs.add(Storage.loadById(type, id));
        }
        for (Object record : step.getJSONArray("data") == null ? new JSONArray() : step.getJSONArray("data")) {
            JSONObject json = (JSONObject) record;
            DynamicObject stored = json.containsKey("id") ? Storage.loadById(type, json.get("id")) : null;
            objs.add(ImportData.fill(stored == null ? new DynamicObject(type) : stored, json));
        }
        OperateOption option = OperateOption.create();
        JSONObject variables = step.getJSONObject("option");
        if (variables != null) {
            variables.forEach((k, v) -> option.setVariableValue(k, String.valueOf(v)));
        }
        return OperationServiceHelper.executeOperate(step.getString("op"), entity, objs.toArray(new DynamicObject[0]), option);
    }

    /** Runs an import step: its files (relative to dir) through the entity's import plug-in; the logs by file. */
    public static Map<String, ImportLogger> importFiles(JSONObject step, File dir) {
        List<String> files = new ArrayList<>();
        for (Object file : step.getJSONArray("files")) {
            files.add(new File(dir, file.toString()).getPath());
        }
        Map<String, Object> option = step.getJSONObject("option") == null ? new HashMap<>() : step.getJSONObject("option");
        return BatchImportPlugin.run(step.getString("import"), files, option);
    }
}
