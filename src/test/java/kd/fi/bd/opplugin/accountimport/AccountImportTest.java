/*
 * Account import through the import stand-in: by line, by column (new and old readers), and the
 * pre-validation rules of AccountBatchImportPlugin.
 */
package kd.fi.bd.opplugin.accountimport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.Runner;
import host.RunnerTest;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.cache.CacheHelper;
import kd.fi.bd.cache.CacheModule;

class AccountImportTest extends RunnerTest {
    /**
     * Header cells every workbook starts with; in a data row such as '5001,甲,100,T1,AT1' they take
     * org 100, table T1 and type AT1 from the seed.
     */
    private static final String HEAD = "number,name,createorg.number,accounttable.number,accounttype.number";

    @TempDir
    File dir;

    @BeforeEach
    void data() {
        // Rows name these records only by number; type AT1 belongs to table T1 through
        // accounttableid 10.
        seed("{'bos_org':[{'id':100,'number':'100'}],'bd_accounttable':[{'id':10,'number':'T1','accountlevel':'4-2-2','maxlevel':3}],"
                + "'bd_accounttype':[{'id':20,'number':'AT1','accounttableid':10}],"
                + "'bd_asstacttype':[{'id':31,'number':'D01'},{'id':32,'number':'D02'}]}");
    }

    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void importsByLineAndUpdatesOnReimport(boolean newReader) throws Exception {
        // The finally clears it even when an assertion throws, since a system property outlives
        // the test.
        System.setProperty("fi.bd.account.import.newbycolumn", String.valueOf(newReader));
        try {
            // Both rows succeed: 100101 names 1001, created by the row above, as its parent and
            // takes D02 from its last cell.
            assertEquals(2, imp("a.xlsx", HEAD + ",enddate,parent.number,checkitementry.asstactitem.number", "1001,现金,100,T1,AT1,2999-12-31,,",
                    "100101,人民币,100,T1,AT1,2999-12-31,1001,D02").getSuccess());
            // Importing 1001 again counts as a success and, per the checks below, renames the
            // stored account rather than adding a third one.
            assertEquals(1, imp("b.xlsx", HEAD + ",enddate", "1001,库存现金,100,T1,AT1,2999-12-31").getSuccess());
        } finally {
            System.clearProperty("fi.bd.account.import.newbycolumn");
        }
        // Ordered by id, so row 0 is 1001 and row 1 is 100101.
        DynamicObjectCollection rows = QueryServiceHelper.query("bd_accountview", "id,name,parent,checkitementry.asstactitem.number", null, "id");
        assertEquals(2, rows.size());
        assertEquals("库存现金", rows.get(0).getString("name"));
        assertEquals(rows.get(0).getLong("id"), rows.get(1).getLong("parent"));
        assertEquals("D02", rows.get(1).getString("checkitementry.asstactitem.number"));
    }

    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void importsByColumnWithEitherReader(boolean newReader) throws Exception {
        System.setProperty("fi.bd.account.import.newbycolumn", String.valueOf(newReader));
        try {
            // D01 heads two columns; 4003 marks both, so it alone fails, while 4001 gets D01 and
            // D02 and 4002 gets D02.
            ImportLogger log = imp("科目按列导入.xlsx", HEAD + ",D01,D02,D01", "4001,应收,100,T1,AT1,是,是,", "4002,预收,100,T1,AT1,,是,",
                    "4003,重复,100,T1,AT1,是,,是");
            assertEquals("2/1", log.getSuccess() + "/" + log.getFailed());
            assertTrue(log.getMessages().toString().contains("核算维度D01重复"), log.toString());
        } finally {
            System.clearProperty("fi.bd.account.import.newbycolumn");
        }
        DynamicObjectCollection rows = QueryServiceHelper.query("bd_accountview", "number,checkitementry.asstactitem.number", null, "id");
        // Sorted so the check does not depend on query order; the failed 4003 has no entry.
        assertEquals("[4001D01, 4001D02, 4002D02]", rows.stream()
                .map(r -> r.getString("number") + r.getString("checkitementry.asstactitem.number")).sorted().collect(Collectors.toList()).toString());
        // The per-session cache entry still lists the failed 4003, grouped by table and then by
        // account number.
        String cached = CacheHelper.getDistributeCache(CacheModule.report).get("accountupdateimport_" + RequestContext.get().getGlobalSessionId());
        assertEquals(JSON.parseObject("{'T1':{'4001':['D01','D02'],'4002':['D02'],'4003':['D01']}}"), JSON.parseObject(cached));
    }

    @Test
    void preValidationRejectsBadRows() throws Exception {
        // 5001 marks the repeated D01 column twice and fails; the first 5002 is stored and the
        // second fails as a repeated number in T1, hence 1/2.
        ImportLogger dims = imp("按列导入.xlsx", HEAD + ",D01,D01", "5001,甲,100,T1,AT1,1,1", "5002,乙,100,T1,AT1", "5002,丙,100,T1,AT1");
        assertEquals("1/2", dims.getSuccess() + "/" + dims.getFailed());
        assertTrue(dims.getMessages().toString().contains("核算维度D01重复"), dims.toString());
        assertTrue(dims.getMessages().toString().contains("科目表T1中科目编码5002与前面的行重复"), dims.toString());
        // The empty type cell in sheet row 3 fails both rows, the complete 5003 row included.
        ImportLogger noType = imp("a.xlsx", HEAD, "5003,丁,100,T1,AT1", "5004,戊,100,T1,");
        assertEquals("0/2", noType.getSuccess() + "/" + noType.getFailed());
        assertTrue(noType.getMessages().get(0).contains("模板中(第3行)必须包含创建组织，科目表，科目类型。"), noType.toString());
        // Only the type header changes, to accounttype.name, and it is rejected as a format error.
        ImportLogger format = imp("b.xlsx", HEAD.replace("type.number", "type.name"), "5005,己,100,T1,AT1");
        assertTrue(format.getMessages().get(0).contains("模板(第2行)格式错误"), format.toString());
        // Across the three imports the first 5002 is the only stored account.
        assertEquals(1, QueryServiceHelper.query("bd_accountview", "id", null).size());
    }

    /** Writes the rows (comma-separated cells) as a file of the temp dir and imports it alone. */
    private ImportLogger imp(String name, String... rows) throws Exception {
        try (XSSFWorkbook book = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            Sheet sheet = book.createSheet();
            for (int r = 0; r < rows.length; r++) {
                Row row = sheet.createRow(r);
                String[] cells = rows[r].split(",", -1);
                for (int c = 0; c < cells.length; c++) {
                    row.createCell(c).setCellValue(cells[c]);
                }
            }
            book.write(out);
        }
        JSONObject step = JSON.parseObject("{'import':'bd_accountview','files':['" + name + "']}");
        Map<String, ImportLogger> logs = Runner.importFiles(step, dir);
        // One file per step, so the map holds exactly one log.
        return logs.values().iterator().next();
    }
}
