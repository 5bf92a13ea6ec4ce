/*
 * Save of an account table (bd_accounttable / save): the job, and the level-change, licence and
 * dimension-order rules, and the lock of a dimension combination.
 */
package kd.fi.bd.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import host.RunnerTest;
import kd.bos.context.RequestContext;
import kd.bos.dlock.DLock;
import kd.bos.entity.operate.result.OperationResult;

class AccountTableSaveTest extends RunnerTest {
    /**
     * CUSTOMER and SUPPLIER are dimension rows whose value source type '1' names an entity. AREA
     * uses type '2', which points to assistant data group 5; that group is seeded only in the
     * order test.
     */
    private static final String CUSTOMER = "{'comassistnumber':'C01','comassistname':'客户','valuesourcetype':'1','valuesource':'bd_customer'}";
    private static final String SUPPLIER = "{'comassistnumber':'C02','comassistname':'供应商','valuesourcetype':'1','valuesource':'bd_supplier'}";
    private static final String AREA = "{'comassistnumber':'C03','comassistname':'地区','valuesourcetype':'2','assistantvaluesource':5}";

    /**
     * The record is placed inside one data array, so a caller can pass several comma-separated
     * records to save them as one batch.
     */
    private static OperationResult save(String record) {
        return op("{'op':'save','entity':'bd_accounttable','data':[" + record + "]}");
    }

    /**
     * Seeds stored table T1 (id 21, levels 4-2-2) with the given dimension rows, together with the
     * two entity objects those rows name. An empty string gives T1 no rows.
     */
    private static void seedDims(String tableRows) {
        seed("{'bos_entityobject':[{'id':'bd_customer','number':'bd_customer','name':'客户'},"
                + "{'id':'bd_supplier','number':'bd_supplier','name':'供应商'}],"
                + "'bd_accounttable':[{'id':21,'number':'T1','accountlevel':'4-2-2','comassistentry':[" + tableRows + "]}]}");
    }

    @Test
    void savesNewTable() {
        OperationResult result = save("{'number':'N1','accountlevel':'4-2-2'}");
        assertTrue(result.isSuccess(), result.getMessages().toString());
        assertEquals("4-2-2", load("bd_accounttable", result.getSuccessPkIds().get(0)).getString("accountlevel"));
    }

    @Test
    void levelsOfExistingAccountsStay() {
        // Table 21 already has accounts at levels 1 and 2. Going from 4-2-2 to 4-3-2 lengthens
        // level 2 and gets exactly one refusal. Going to 4-2-3 changes only level 3, which no
        // account uses, so it saves.
        seed("{'bd_accounttable':[{'id':21,'number':'T1','accountlevel':'4-2-2'}],"
                + "'bd_accountview':[{'id':31,'accounttable':21,'level':1},{'id':32,'accounttable':21,'level':2}]}");
        OperationResult refused = save("{'id':21,'accountlevel':'4-3-2'}");
        assertFalse(refused.isSuccess());
        assertEquals(1, refused.getMessages().size());
        assertTrue(save("{'id':21,'accountlevel':'4-2-3'}").isSuccess());
        assertEquals("4-2-3", load("bd_accounttable", 21).getString("accountlevel"));
    }

    @Test
    void refusedTableEndsOnlyItsOwnChecks() {
        // The blank level and the level 'x' each give one message, but B3 is still saved. A bad
        // record stops only its own checks, not the rest of the batch.
        OperationResult result = save("{'number':'B1','accountlevel':''},{'number':'B2','accountlevel':'x'},{'number':'B3','accountlevel':'4-2-2'}");
        assertEquals(2, result.getMessages().size());
        assertEquals(1, result.getSuccessPkIds().size());
        assertEquals("B3", load("bd_accounttable", result.getSuccessPkIds().get(0)).getString("number"));
    }

    @Test
    void licenceRefusesAnyDimensionChangeAndOtherChecksStillReport() {
        // T1 holds CUSTOMER. Saving it unchanged passes. Adding a dimension to a new table, or
        // changing T1 to SUPPLIER, gives the same single licence message.
        seedDims(CUSTOMER);
        assertTrue(save("{'id':21}").isSuccess());
        List<String> licence = save("{'number':'N1','accountlevel':'4-2-2','comassistentry':[" + SUPPLIER + "]}").getMessages();
        assertEquals(1, licence.size());
        assertEquals(licence, save("{'id':21,'comassistentry':[" + SUPPLIER + "]}").getMessages());
        // Two identical CUSTOMER rows still give the licence message first, followed by one more
        // message of their own.
        List<String> twoRows = save("{'id':21,'comassistentry':[" + CUSTOMER + "," + CUSTOMER + "]}").getMessages();
        assertEquals(2, twoRows.size());
        assertEquals(licence.get(0), twoRows.get(0));
    }

    @Test
    void dimensionOrderMustMatchStoredTables() {
        seedDims(CUSTOMER + "," + SUPPLIER);
        // Message 0 is the licence refusal, so the order complaint comes at index 1. It lists the
        // new table's names in their row order and T1's in its own order.
        List<String> messages = save("{'number':'N1','accountlevel':'4-2-2','comassistentry':[" + SUPPLIER + "," + CUSTOMER + "]}").getMessages();
        assertEquals("科目表“N1”的公共维度组合顺序“供应商+客户”与已有科目表“T1”的顺序“客户+供应商”不同，请调整为一致顺序后保存。",
                messages.get(1));
        // The same order as T1 leaves only the licence message.
        assertEquals(1, save("{'number':'N2','accountlevel':'4-2-2','comassistentry':[" + CUSTOMER + "," + SUPPLIER + "]}").getMessages().size());
        // T2 lists the group dimension second. The message names it 地区 through assistant data
        // group 5, so group-sourced dimensions are compared by order as well.
        seed("{'bos_assistantdatagroup':[{'id':5,'name':'地区'}],'bd_accounttable':[{'id':22,'number':'T2','comassistentry':[" + CUSTOMER + "," + AREA + "]}]}");
        messages = save("{'number':'N3','accountlevel':'4-2-2','comassistentry':[" + AREA + "," + CUSTOMER + "]}").getMessages();
        assertEquals("科目表“N3”的公共维度组合顺序“地区+客户”与已有科目表“T2”的顺序“客户+地区”不同，请调整为一致顺序后保存。",
                messages.get(1));
    }

    @Test
    void lockOfSameDimensionsNamesItsHolder() {
        // T1 is saved with no rows, so the lock is the only thing that can refuse the save.
        seedDims("");
        seed("{'bos_user':[{'id':2,'name':'Other'}]}");
        RequestContext.login(2L, "Other");
        // User 2 takes the lock whose key joins the dimension number and its value source with
        // "_". The refusal then names that holder, using the name from bos_user.
        DLock.create("C01_bd_customer").fastMode().tryLock();
        RequestContext.login(1L, "Admin");
        List<String> messages = save("{'id':21,'comassistentry':[" + CUSTOMER + "]}").getMessages();
        assertEquals("“Other”正在保存相同公共维度的组合，请稍后再试。", messages.get(messages.size() - 1));
        DLock.create("C01_bd_customer").unlock();
        // Once the other lock is released, a save goes through. tryLock succeeding afterwards
        // shows that the save let go of its own lock.
        save("{'id':21,'comassistentry':[" + CUSTOMER + "]}");
        assertTrue(DLock.create("C01_bd_customer").tryLock());
    }
}
