/*
 * Enable and disable of accounts (bd_accountview / enable, disable): the descendants that follow,
 * and the refusals for a disabled parent left out of the batch and a disabled master.
 */
package kd.fi.bd.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import host.RunnerTest;

class AccountViewEnableDisableTest extends RunnerTest {

    /** Accounts of table 9: id, longnumber, createorg, enable, masterid. */
    private static void accounts(String enable, String more) {
        // Builds the chain 1001 > 1001_01 > 1001_01_01 in table 9; the last account is created by
        // org 110, a child of org 100. Org 200 stands apart. The more argument must begin with a
        // comma, since it is appended after the third account.
        seed("{'bos_org':[{'id':100},{'id':110,'parent':100},{'id':200}],'bd_accountview':["
                + "{'id':1,'number':'1001','longnumber':'1001','createorg':100,'accounttable':9,'enable':'" + enable + "','masterid':1},"
                + "{'id':2,'number':'1001_01','longnumber':'1001_01','createorg':100,'accounttable':9,'enable':'" + enable + "','masterid':2},"
                + "{'id':3,'number':'1001_01_01','longnumber':'1001_01_01','createorg':110,'accounttable':9,'enable':'" + enable + "','masterid':3}"
                + more + "]}");
    }

    private static String enable(long id) {
        return load("bd_accountview", id).getString("enable");
    }

    @Test
    void disablesSubtreeOfOrgs() {
        // Account 4 is also under 1001 by long number, but it belongs to org 200, which is outside
        // org 100's subtree.
        accounts("1", ",{'id':4,'number':'1001_02','longnumber':'1001_02','createorg':200,'accounttable':9,'enable':'1','masterid':4}");
        assertTrue(op("{'op':'disable','entity':'bd_accountview','ids':[1]}").isSuccess());
        // Only accounts 1 to 3 end disabled ('0'); account 4 stays '1'.
        assertEquals(Arrays.asList("0", "0", "0", "1"), Arrays.asList(enable(1), enable(2), enable(3), enable(4)));
        // The descendant reached through org 110 is stamped with the current user 1 as disabler
        // and gets a disable date.
        assertEquals(1L, load("bd_accountview", 3).getLong("disabler_id"));
        assertNotNull(load("bd_accountview", 3).getDate("disabledate"));
    }

    @Test
    void enablesParentAndChildWithDescendants() {
        accounts("0", "");
        // Enabling the parent and its child together also enables grandchild 3, which was not
        // listed in the batch.
        assertTrue(op("{'op':'enable','entity':'bd_accountview','ids':[1,2]}").isSuccess());
        assertEquals(Arrays.asList("1", "1", "1"), Arrays.asList(enable(1), enable(2), enable(3)));
    }

    @Test
    void refusesDisabledParentOrMaster() {
        // Account 5 repeats number 1001 in org 110 and has master 1, so its master is the disabled
        // account 1.
        accounts("0", ",{'id':5,'number':'1001','longnumber':'1001','createorg':110,'accounttable':9,'enable':'0','masterid':1}");
        // Enabling account 2 alone is refused because its parent 1001 is disabled and is not in
        // the batch.
        assertEquals(Arrays.asList("有未启用的上级科目【1001】,请先启用上级科目。"),
                op("{'op':'enable','entity':'bd_accountview','ids':[2]}").getMessages());
        assertEquals(Arrays.asList("原始科目未启用，请先启用原始科目。"),
                op("{'op':'enable','entity':'bd_accountview','ids':[5]}").getMessages());
        // Both refusals leave every account unchanged, including descendant 3.
        assertEquals(Arrays.asList("0", "0", "0"), Arrays.asList(enable(2), enable(3), enable(5)));
    }
}
