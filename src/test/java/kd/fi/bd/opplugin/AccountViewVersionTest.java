/*
 * Versions and customised copies of accounts (bd_accountview / save with the versioning option, or
 * an edit from another organisation): what each organisation uses afterwards, and the recorded
 * reference change.
 */
package kd.fi.bd.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import host.RunnerTest;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

class AccountViewVersionTest extends RunnerTest {

    /** Account 1 "1001" 现金 of organisation 100 (table 10), plus more seed data. */
    private static void account(String more) {
        // The more argument must begin with a comma, since it is appended after the bd_accountview
        // list.
        seed("{'bos_org':[{'id':100},{'id':200}],'bd_accounttype':[{'id':20,'accounttype':'1'}],'bd_accountview':[{'id':1,"
                + "'masterid':1,'number':'1001','name':'现金','fullname':'现金','longnumber':'1001','level':1,'isleaf':true,"
                + "'startdate':'2020-01-01','enddate':'2999-12-31','accounttable':10,'accounttype':20,'createorg':100,'useorg':100}]"
                + more + "}");
    }

    private static OperationResult edit(String option, String fields) {
        // Every edit is made to account 1.
        return op("{'op':'save','entity':'bd_accountview','option':{" + option + "},'data':[{'id':1," + fields + "}]}");
    }

    /** What the organisation uses: "id masterid name fullname startdate~enddate" each. */
    private static List<String> uses(long org) {
        List<String> rows = new ArrayList<>();
        for (DynamicObject a : QueryServiceHelper.query("bd_accountview", "id,masterid,name,fullname,startdate,enddate",
                BaseDataServiceHelper.getBaseDataFilter("bd_accountview", org).toArray(), "startdate")) {
            rows.add((a.getLong("id") == 1 ? "1 " : "new ") + a.get("masterid") + " " + a.get("name") + " " + a.get("fullname")
                    + String.format(" %tF~%tF", a.getDate("startdate"), a.getDate("enddate")));
        }
        return rows;
    }

    private static String refChange() {
        // The first recorded dispatch call, in its printed form.
        return DispatchServiceHelper.CALLS.get(0).toString();
    }

    @Test
    void versionsAccountWithBusiness() {
        // The voucher entry gives account 1 business in org 100.
        account(",'gl_voucher':[{'id':9,'org':100,'entries':[{'account':1}]}]");
        OperationResult result = edit("'versioning':true", "'name':'库存现金','startdate':'2025-01-01'");
        // The success id is still 1, although the records org 100 now uses are new ones.
        assertEquals(Arrays.asList(1L), result.getSuccessPkIds());
        assertEquals(Arrays.asList("创建版本化记录"), result.getMessages());
        // Two new records keep master 1. The old range ends on 2024-12-31, the day before the new
        // start of 2025-01-01, and account 1 itself no longer appears for org 100.
        assertEquals(Arrays.asList("new 1 现金 现金 2020-01-01~2024-12-31", "new 1 库存现金 库存现金 2025-01-01~2999-12-31"), uses(100));
        // The stored account 1 keeps its old name.
        assertEquals("现金", load("bd_accountview", 1).getString("name"));
        assertEquals(1, DispatchServiceHelper.CALLS.size());
        // Exactly one reference-change call is made, and it carries org 100.
        assertTrue(refChange().startsWith("fi/fibd/DtxAccountRefService.refrence_accountversion[")
                && refChange().contains("\"orgId\":100"), refChange());
    }

    @Test
    void customisesWithoutBusiness() {
        account("");
        edit("'versioning':true", "'name':'库存现金','startdate':'2025-01-01'");
        // With no business there is no split: one new record, starting 2025-01-01, replaces
        // account 1 for org 100.
        assertEquals(Arrays.asList("new 1 库存现金 库存现金 2025-01-01~2999-12-31"), uses(100));
        // The customised copy is found as the highest id, and the reference change maps account 1
        // to it.
        Object custId = QueryServiceHelper.queryPrimaryKeys("bd_accountview", null, "id desc", 1).get(0);
        assertEquals(1, DispatchServiceHelper.CALLS.size());
        assertTrue(refChange().contains("\"accountIdMap\":{\"1\":" + custId + "}"), refChange());
    }

    @Test
    void customisesForOtherOrg() {
        // The use range lets org 200 use account 1.
        account(",'bos_basedata_userange':[{'id':5,'entity':'bd_accountview','dataid':1,'org':200}]");
        // An edit whose use organisation is 200 creates a customised copy for 200. Org 100 keeps
        // account 1 unchanged.
        assertEquals(Arrays.asList("使用组织与创建组织不一致，创建个性化记录。"), edit("", "'name':'现金200','useorg':200").getMessages());
        assertEquals(Arrays.asList("new 1 现金200 现金200 2020-01-01~2999-12-31"), uses(200));
        assertEquals(Arrays.asList("1 1 现金 现金 2020-01-01~2999-12-31"), uses(100));
    }
}
