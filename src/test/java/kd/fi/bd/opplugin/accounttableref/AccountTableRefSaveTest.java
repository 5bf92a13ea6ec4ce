/*
 * Save of an account-table mapping (bd_accounttableref / save): the job, the row rules, and the
 * rows of a bill with a status-D record that are sent to the restore.
 */
package kd.fi.bd.opplugin.accounttableref;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.RunnerTest;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.DispatchServiceHelper;

class AccountTableRefSaveTest extends RunnerTest {
    /**
     * Two rows mapping table-1 accounts 11 and 12 to table-2 accounts 21 and 22, which carry the
     * same numbers; the save accepts them.
     */
    private static final String GOOD_ROWS = "[{'oldaccount':11,'newaccount':21},{'oldaccount':12,'newaccount':22}]";

    /** An account: id, number, table, createorg, then extra fields. */
    private static String acc(int id, String number, int table, int org, String more) {
        // useorg is set to createorg; more is written after the defaults, so a repeated isleaf or
        // accounttype key in it overrides them, as accounts 23 and 24 rely on.
        return String.format("{'id':%d,'number':'%s','name':'科目%s','accounttable':%d,'createorg':%d,'useorg':%d,'isleaf':true,"
                + "'accounttype':51,'startdate':'2000-01-01','enddate':'2999-12-31'%s}", id, number, number, table, org, org, more);
    }

    @BeforeEach
    void data() {
        // Table 1 holds accounts 11 to 17, with 14 in org 200; table 2 holds 21 to 25, where 23 is
        // not a leaf, 24 has type 52 and 25 covers only currency 901 of the 901 and 902 of account
        // 15.
        seed("{'bos_org':[{'id':100},{'id':200}],'bd_accounttable':[{'id':1},{'id':2},{'id':3}],"
                + "'bd_accounttype':[{'id':51,'accounttype':'1'},{'id':52,'accounttype':'2'}],'bd_accountview':["
                + String.join(",", acc(11, "1001", 1, 100, ""), acc(12, "1002", 1, 100, ""), acc(13, "1122", 1, 100, ""),
                acc(14, "1405", 1, 200, ""), acc(15, "1601", 1, 100, ",'acctcurrency':'listed','currencyentry':[{'currency':901},{'currency':902}]"),
                acc(16, "1701", 1, 100, ""), acc(17, "1801", 1, 100, ""), acc(21, "1001", 2, 100, ""), acc(22, "1002", 2, 100, ""),
                acc(23, "1122", 2, 100, ",'isleaf':false"), acc(24, "2001", 2, 100, ",'accounttype':52"),
                acc(25, "1601", 2, 100, ",'acctcurrency':'listed','currencyentry':[{'currency':901}]")) + "]}");
    }

    private static OperationResult save(String fields) {
        return op("{'op':'save','entity':'bd_accounttableref','data':[{" + fields + "}]}");
    }

    private static OperationResult saveNew(String rows) {
        // Maps table 1 to table 2 in org 100 with checkaccounttype on.
        return save("'number':'R1','oldacttable':1,'newacttable':2,'ctrlstrategy':'1','createorg':100,'enabledate':'2024-01-01',"
                + "'checkaccounttype':true,'mappingentry':" + rows);
    }

    @Test
    void savesMappingOfUsableAccounts() {
        OperationResult result = saveNew(GOOD_ROWS);
        assertTrue(result.isSuccess(), result.getMessages().toString());
        assertEquals(2, load("bd_accounttableref", result.getSuccessPkIds().get(0)).getDynamicObjectCollection("mappingentry").size());
    }

    @Test
    void refusesBadRows() {
        OperationResult result = saveNew("[{'oldaccount':11,'newaccount':21},{'oldaccount':12,'newaccount':22},"
                + "{'oldaccount':14,'newaccount':21},{'oldaccount':13,'newaccount':23},{'oldaccount':12,'newaccount':22},"
                + "{'oldaccount':16,'newaccount':24},{'oldaccount':15,'newaccount':25},"
                + "{'oldaccount':17,'newaccount':21,'assgrpentry':[{'assisttype':61},{'assisttype':61}]}]");
        // After the repeated-old-account message comes one message per failing row in row order:
        // row 3 (14 in org 200), row 4 (23 not a leaf), row 5, row 6 (type 51 against 52), row 7
        // (902 missing from 25), row 8 (dimension 61 twice).
        assertEquals(Arrays.asList("分录中第2、5行旧科目重复。",
                "分录中源科目（1405 科目1405）当前组织不可用。",
                "分录中目标科目（1122 科目1122）与源科目（1122 科目1122）明细类型不一致。",
                "分录中源科目（1002 科目1002）当前组织不可用。",
                "分录中目标科目（2001 科目2001）与源科目（1701 科目1701）科目类型不一致。",
                "分录中目标科目（1601 科目1601）币种核算范围未包含源科目（1601 科目1601）币种核算范围。",
                "分录中源科目（1801 科目1801）核算维度设置重复。"), result.getMessages());
    }

    /** The rows recorded by the restore stand-in after saving the stored bill 500 with the given fields. */
    private static String restoredRows(String fields) {
        // Cleared first so the joined text holds only this save's calls; args[2] of each call is
        // the list of rows sent to the restore.
        DispatchServiceHelper.CALLS.clear();
        assertTrue(save("'id':500," + fields).isSuccess());
        return DispatchServiceHelper.CALLS.stream().map(c -> String.valueOf(c.args[2])).collect(Collectors.joining());
    }

    @Test
    void restoresChangedRowsOfDisabledMapping() {
        // Bill 500 holds GOOD_ROWS and a record for org 100 with status D.
        seed("{'bd_accounttableref':[{'id':500,'oldacttable':1,'newacttable':2,'ctrlstrategy':'1','createorg':100,'useorg':100,"
                + "'masterid':500,'enabledate':'2024-01-01','mappingentry':" + GOOD_ROWS + "}],"
                + "'bd_accttabref_record':[{'org':100,'accountref':500,'enablestatus':'D'}]}");
        // A change outside the rows sends nothing; changing row 2's new account to 25 sends [2];
        // changing the new table and clearing the new accounts sends both rows.
        assertEquals("", restoredRows("'number':'R500'"));
        assertEquals("[2]", restoredRows("'mappingentry':[{'oldaccount':11,'newaccount':21},{'oldaccount':12,'newaccount':25}]"));
        assertEquals("[1, 2]", restoredRows("'newacttable':3,'mappingentry':[{'oldaccount':11},{'oldaccount':12}]"));
    }
}
