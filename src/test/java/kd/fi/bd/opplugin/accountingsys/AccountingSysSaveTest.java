/*
 * Save of an accounting system (bd_accountingsys / save): the job with its organisation rows, and
 * which local-currency configurations the save initialises.
 */
package kd.fi.bd.opplugin.accountingsys;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.RunnerTest;
import kd.bos.entity.operate.result.OperationResult;

class AccountingSysSaveTest extends RunnerTest {
    /**
     * Wraps one record in a save step; a record with an id edits the stored one, any other is new.
     */
    private static OperationResult save(String record) {
        return op("{'op':'save','entity':'bd_accountingsys','data':[" + record + "]}");
    }

    @Test
    void savesSystemWithOrgRowsOnce() {
        // S0 is stored first so that the later save of number S0 hits the duplicate check.
        seed("{'bos_org':[{'id':100},{'id':101}],'bd_accountingsys':[{'id':7,'number':'S0'}]}");
        // Two org rows, one for each seeded org.
        OperationResult result = save("{'number':'S1','name':'一','bizorgentry':[{'bizorg':100},{'bizorg':101}]}");
        assertTrue(result.isSuccess(), result.getMessages().toString());
        Object id = result.getSuccessPkIds().get(0);
        assertEquals(2, load("bd_accountingsys", id).getDynamicObjectCollection("bizorgentry").size());
        // Editing with a one-row bizorgentry replaces both stored org rows, leaving one.
        assertTrue(save("{'id':" + id + ",'bizorgentry':[{'bizorg':101}]}").isSuccess());
        assertEquals(1, load("bd_accountingsys", id).getDynamicObjectCollection("bizorgentry").size());
        // A blank number gives only the fill-in-the-number message.
        assertEquals("[请填写编码。]", save("{'number':''}").getMessages().toString());
        assertEquals("[编码“S0”已存在。]", save("{'number':'S0'}").getMessages().toString());
    }

    @Test
    void initialisesConfigsWhoseFieldIsFilled() {
        // Both configs watch basecurrency of bd_accountingsys; C2 is already enabled.
        seed("{'bd_currency':[{'id':1}],'bd_localcurrencyconfig':[{'id':1,'number':'C1','entity':'bd_accountingsys',"
                + "'currencyfield':'basecurrency'},{'id':2,'number':'C2','entity':'bd_accountingsys',"
                + "'currencyfield':'basecurrency','enable':true}]}");
        // With basecurrency empty, C1 stays disabled; once a system fills it, C1 is enabled and
        // marked isinit, while the already enabled C2 is not marked.
        assertTrue(save("{'number':'S1'}").isSuccess());
        assertEquals(false, load("bd_localcurrencyconfig", 1).getBoolean("enable"));
        assertTrue(save("{'number':'S2','basecurrency':1}").isSuccess());
        assertEquals(true, load("bd_localcurrencyconfig", 1).getBoolean("enable"));
        assertEquals(true, load("bd_localcurrencyconfig", 1).getBoolean("isinit"));
        assertEquals(false, load("bd_localcurrencyconfig", 2).getBoolean("isinit"));
    }
}
