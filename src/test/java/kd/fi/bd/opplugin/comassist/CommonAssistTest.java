/*
 * Common dimensions (bd_comassist): save, delete and import, and the order of the save rules.
 */
package kd.fi.bd.opplugin.comassist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Path;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson.JSON;

import host.Runner;
import host.RunnerTest;
import kd.bos.entity.operate.result.OperationResult;

class CommonAssistTest extends RunnerTest {
    @BeforeEach
    void sources() {
        // C01 takes its values from entity bd_customer and C02 from assistant group 5; table T1
        // refers to C01 through comassistentry, which the delete and edit checks below depend on.
        seed("{'bos_entityobject':[{'id':'bd_customer','number':'bd_customer'}],'bos_assistantdatagroup':[{'id':5}],"
                + "'bd_comassist':[{'id':11,'number':'C01','name':'客户','valuetype':'1','valuesource':'bd_customer'},"
                + "{'id':12,'number':'C02','name':'区域','valuetype':'2','assistanttype':5}],"
                + "'bd_accounttable':[{'id':21,'number':'T1','comassistentry':[{'comassist':11,'comassistnumber':'C01'}]}]}");
    }

    private static OperationResult run(String op, String data) {
        // Wraps the data records in one step; records with an id edit the stored ones.
        return op("{'op':'" + op + "','entity':'bd_comassist','data':[" + data + "]}");
    }

    @Test
    void saves() {
        // Resaving 11 and 12 unchanged does not trip the duplicate checks against their own stored
        // records, and the ids come back in data order, so index 2 is the new C03.
        OperationResult result = run("save", "{'id':11},{'id':12},{'number':'C03','name':'新','valuetype':'2','assistanttype':5}");
        assertTrue(result.isSuccess(), result.getMessages().toString());
        assertEquals("C03", load("bd_comassist", result.getSuccessPkIds().get(2)).getString("number"));
    }

    @Test
    void deletesOnlyUnused() {
        // 11 is refused since T1 refers to it; 12, which nothing uses, is deleted, and load gives
        // null.
        OperationResult used = op("{'op':'delete','entity':'bd_comassist','ids':[11]}");
        assertEquals("[公共维度“C01”已被科目表“T1”引用。]", used.getMessages().toString());
        assertTrue(op("{'op':'delete','entity':'bd_comassist','ids':[12]}").isSuccess());
        assertEquals(null, load("bd_comassist", 12));
    }

    @Test
    void importsRowByRow(@TempDir Path dir) throws Exception {
        File file = dir.resolve("dims.xlsx").toFile();
        // Header first; the third data row repeats D1 and is logged as row 4, the header counting
        // as row 1.
        String[][] cells = {{"number", "name", "valuetype", "assistanttype.id"}, {"D1", "甲", "2", "5"}, {"D2", "乙", "2", "5"}, {"D1", "丙", "2", "5"}};
        try (XSSFWorkbook book = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(file)) {
            Sheet sheet = book.createSheet();
            for (int i = 0; i < cells.length; i++) {
                Row row = sheet.createRow(i);
                for (int j = 0; j < cells[i].length; j++) {
                    row.createCell(j).setCellValue(cells[i][j]);
                }
            }
            book.write(out);
        }
        String log = Runner.importFiles(JSON.parseObject("{'import':'bd_comassist','files':['dims.xlsx']}"), dir.toFile()).values().toString();
        // Rows are saved one by one, so D1 and D2 are stored and only the later D1 fails.
        assertEquals("[success=2 failed=1 messages=[row 4: 编码值已存在，请输入其他值。]]", log);
    }

    @Test
    void firstFailingRuleIsTheOnlyMessage() {
        // Each case clears the fault of the one before, so its message shows the next rule in
        // order: value type, source, assist source, number, name, then the reference check on an
        // edit of the used C01; case 4 clashes on both number and name but reports only the
        // number.
        String[][] cases = {
            {"{'number':'C01','name':'客户','valuetype':'3'}", "公共维度的值来源类型仅支持“基础资料”和“辅助资料”。"},
            {"{'number':'C01','name':'客户','valuetype':'1'}", "公共维度的值来源不能为空。"},
            {"{'number':'C01','name':'客户','valuetype':'2'}", "公共维度的辅助值来源不能为空。"},
            {"{'number':'C01','name':'客户','valuetype':'2','assistanttype':5}", "编码值已存在，请输入其他值。"},
            {"{'number':'C09','name':'客户','valuetype':'2','assistanttype':5}", "名称值已存在，请输入其他值。"},
            {"{'id':11,'number':'C09','valuetype':'2','assistanttype':5}", "公共维度已被引用，不支持修改公共维度设置（编码）"}};
        for (String[] c : cases) {
            // c[0] is passed as the assertion message to name the failing case.
            assertEquals("[" + c[1] + "]", run("save", c[0]).getMessages().toString(), c[0]);
        }
    }
}
