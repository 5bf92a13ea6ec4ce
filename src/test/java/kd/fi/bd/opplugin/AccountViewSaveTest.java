/*
 * Save of accounts (bd_accountview / save), new accounts and plain edits: long numbers, full names
 * and start dates; the hidden flags; and the refusals (validation only, view-save from another
 * organisation, duplicate number, a lock another user holds).
 */
package kd.fi.bd.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import host.RunnerTest;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mutex.DataMutex;
import kd.fi.bd.util.AccountVersionUtil;
import kd.fi.bd.util.BillParamUtil;

class AccountViewSaveTest extends RunnerTest {
    /**
     * The bill parameter that turns on the network mutex for account saves. It is off unless
     * fa_billparam holds it.
     */
    private static final String KEY = "fi.bd.account.network.mutex.enable";

    /**
     * User 张三 supplies the name in the lock message. Types 20 and 21 differ in their accounttype
     * attribute ('1' and '5'), and 30 is the check-item type.
     */
    private static void base() {
        seed("{'bos_org':[{'id':100},{'id':200}],'bos_user':[{'id':2,'name':'张三'}],'bd_accounttype':[{'id':20,'accounttype':'1'},"
                + "{'id':21,'accounttype':'5'}],'bd_asstacttype':[{'id':30}]}");
    }

    /** Saves one account of table 10, organisation 100: "id,number,name,level,isleaf[,more]". */
    private static String save(String option, String fields) {
        // Returns the message list as a string, so "[]" means no message. The option text is
        // placed inside the option object.
        return String.valueOf(op("{'op':'save','entity':'bd_accountview','option':{" + option + "},'data':[{'enddate':"
                + "'2999-12-31','accounttable':10,'accounttype':20,'createorg':100," + fields + "}]}").getMessages());
    }

    private static DynamicObject acct(long id) {
        return load("bd_accountview", id);
    }

    @Test
    void savesNewChildAndRename() {
        base();
        assertEquals("[]", save("", "'id':1,'number':'1001','name':'现金','level':1,'isleaf':true"));
        assertEquals("[]", save("", "'id':2,'number':'100101','name':'银行','level':2,'isleaf':true,'parent':1"));
        assertEquals("[]", save("", "'id':3,'number':'10010101','name':'工行','level':3,'isleaf':true,'parent':2"));
        // Account 1 is saved with isleaf true but reads false once its child is saved. Its long
        // number is its own number, its master is its own id, and its start date is the initial
        // begin date.
        assertEquals(Arrays.asList("1001", "现金", 1L, AccountVersionUtil.getInitBeginDate(), false),
                Arrays.asList(acct(1).get("longnumber"), acct(1).getString("fullname"), acct(1).get("masterid"),
                        acct(1).getDate("startdate"), acct(1).getBoolean("isleaf")));
        // Long numbers and full names join the parent's value and the child's own value with "_",
        // for example "1001" and "100101" give "1001_100101".
        assertEquals(Arrays.asList("1001_100101", "现金_银行", AccountVersionUtil.getInitBeginDate()),
                Arrays.asList(acct(2).get("longnumber"), acct(2).getString("fullname"), acct(2).getDate("startdate")));
        // Renaming the top account rewrites the full names of both levels below it.
        assertTrue(op("{'op':'save','entity':'bd_accountview','data':[{'id':1,'name':'库存现金'}]}").isSuccess());
        assertEquals(Arrays.asList("库存现金", "库存现金_银行", "库存现金_银行_工行"),
                Arrays.asList(acct(1).getString("fullname"), acct(2).getString("fullname"), acct(3).getString("fullname")));
    }

    @Test
    void normalisesEntriesFlagsAndStartDate() {
        base();
        seed("{'bd_accountview':[{'id':1,'number':'1001','longnumber':'1001','startdate':'2024-03-01','accounttable':10,'createorg':100}]}");
        // The row with enaccheck but no check item is dropped, which leaves two rows.
        save("", "'id':2,'number':'100101','name':'银行','level':2,'parent':1,'accounttype':21,"
                + "'checkitementry':[{'asstactitem':30},{'enaccheck':true},{'asstactitem':30,'enaccheck':true}]");
        DynamicObject saved = acct(2);
        assertEquals(2, saved.getDynamicObjectCollection("checkitementry").size());
        assertEquals(Arrays.asList(true, true, true), Arrays.asList(saved.getBoolean("isassist"), saved.getBoolean("accheck"), saved.getBoolean("bw")));
        // The start date is the parent's 2024-03-01 rather than the initial begin date.
        assertEquals("2024-03-01", String.format("%tF", saved.getDate("startdate")));
    }

    @Test
    void refusesOnlyValidateOtherOrgDuplicateAndLock() {
        base();
        save("", "'id':1,'number':'1001','name':'现金','level':1,'isleaf':true");
        // onlyValidate returns one message and stores nothing.
        assertEquals("[本次执行仅执行校验，不执行数据操作。]", save("'onlyValidate':true", "'id':2,'number':'1002','name':'银行'"));
        assertNull(acct(2));
        // A view save whose use organisation 200 differs from creator 100 is refused.
        assertEquals(Collections.singletonList("不能修改非本组织创建的数据。"), op("{'op':'save','entity':'bd_accountview',"
                + "'option':{'viewSave':true},'data':[{'id':1,'name':'改','useorg':200}]}").getMessages());
        // Number 1001 is already used in table 10 for org 100, so the new account is not stored.
        assertEquals("[科目编码“1001”在该科目表和创建组织下已存在。]", save("", "'id':3,'number':'1001','name':'重复'"));
        assertNull(acct(3));

        seed("{'fa_billparam':[{'id':1,'param':'" + KEY + "','value':'true'}]}");
        // The parameter is cached, so the key is removed from the cache to make the next read see
        // the seeded value.
        BillParamUtil.removeKeyFromCache(KEY);
        // The lock key is made of organisation, table and number, joined with "_".
        String lock = "AccountViewSave_100_10_1001";
        try {
            RequestContext.login(2L, "张三");
            DataMutex.create().require(lock, "default_netctrl", "bd_accountview", "save", true);
            RequestContext.login(1L, "Admin");
            String edit = "{'op':'save','entity':'bd_accountview','data':[{'id':1,'name':'库存现金'}]}";
            assertEquals(Collections.singletonList("张三正在操作当前数据，请稍后再试。"), op(edit).getMessages());
            DataMutex.create().release(lock, "default_netctrl", "bd_accountview");
            assertTrue(op(edit).isSuccess());
            RequestContext.login(2L, "张三");
            // User 2 can take the lock again, which shows the successful edit released it.
            assertTrue(DataMutex.create().require(lock, "default_netctrl", "bd_accountview", "save", true));
        } finally {
            // The lock is released and the cache cleared even when an assertion fails, so later
            // tests start with the mutex off.
            DataMutex.create().release(lock, "default_netctrl", "bd_accountview");
            BillParamUtil.removeKeyFromCache(KEY);
        }
    }
}
