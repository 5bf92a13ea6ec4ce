/*
 * Account data change (AccountDataChangeOp after bd_accountview / disable): one in-memory computing
 * call per account table when that computing is on, none when off.
 */
package kd.fi.bd.opplugin.account.dtxservice;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import host.RunnerTest;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.bd.configuration.IMCConfig;

class AccountDataChangeTest extends RunnerTest {
    /**
     * Accounts 1 and 2 belong to table 10 and account 3 to table 20.
     */
    private static final String DISABLE = "{'op':'disable','entity':'bd_accountview','ids':[1,2,3]}";

    @Test
    void disablingTellsEachTableOnceWhenOn() {
        seed("{'bos_org':[{'id':100}],'bd_accountview':["
                + "{'id':1,'number':'1001','longnumber':'1001','accounttable':10,'createorg':100,'enable':'1'},"
                + "{'id':2,'number':'1002','longnumber':'1002','accounttable':10,'createorg':100,'enable':'1'},"
                + "{'id':3,'number':'2001','longnumber':'2001','accounttable':20,'createorg':100,'enable':'1'}]}");
        op(DISABLE);
        // With in-memory computing off, disabling makes no dispatch call.
        assertEquals(0, DispatchServiceHelper.CALLS.size());
        // The accounts are re-enabled so the second disable has something to change.
        op("{'op':'enable','entity':'bd_accountview','ids':[1,2,3]}");
        // The system property turns the computing on. It is cleared in finally so later tests run
        // with it off.
        System.setProperty(IMCConfig.ENABLE_MEMORY_CAL, "true");
        try {
            op(DISABLE);
        } finally {
            System.clearProperty(IMCConfig.ENABLE_MEMORY_CAL);
        }
        // Three accounts in two tables give two calls, one per table. The first argument of each
        // call is the table id.
        assertEquals(2, DispatchServiceHelper.CALLS.size());
        assertEquals("[10, 20]", DispatchServiceHelper.CALLS.stream().map(c -> c.args[0]).sorted().collect(Collectors.toList()).toString());
    }
}
