/*
 * Save of an account type (bd_accounttype / save, validator registered by the metadata): the job and
 * the rule that a type referred to by an account keeps its attribute and table.
 */
package kd.fi.bd.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.RunnerTest;
import kd.bos.entity.operate.result.OperationResult;

class AccountTypeSaveTest extends RunnerTest {
    /**
     * Wraps the records in one data array; several comma-separated records become one batch.
     */
    private static OperationResult save(String record) {
        return op("{'op':'save','entity':'bd_accounttype','data':[" + record + "]}");
    }

    @Test
    void savesTypesAndRefusesNameTakenInTable() {
        // Table 10 only needs to exist, so that accounttableid can refer to it.
        seed("{'bd_accounttable':[{'id':10}]}");
        OperationResult result = save("{'name':'资产','accounttype':'1','level':1,'accounttableid':10},"
                + "{'name':'负债','accounttype':'2','level':1,'accounttableid':10}");
        assertTrue(result.isSuccess(), result.getMessages().toString());
        // The second success id is the second record, so ids come back in batch order.
        assertEquals("2", load("bd_accounttype", result.getSuccessPkIds().get(1)).getString("accounttype"));
        // The name 资产 is already used in table 10, so a different attribute does not help and the
        // save is refused with exactly one message.
        result = save("{'name':'资产','accounttype':'3','level':1,'accounttableid':10}");
        assertEquals("[该科目表下名称已存在。]", result.getMessages().toString());
        // The first record has no table and passes. Only the second, which duplicates a name in
        // table 10, is refused, so the list still holds one message.
        result = save("{'name':'X','accounttype':'3','level':1},{'name':'资产','accounttype':'3','level':1,'accounttableid':10}");
        assertEquals("[该科目表下名称已存在。]", result.getMessages().toString());
    }

    @Test
    void referencedTypeKeepsAttributeAndTable() {
        // Type 5 is referred to by account 900. Type 6 has no references, so it serves as the
        // control case.
        seed("{'bd_accounttable':[{'id':10},{'id':20}],'bd_accounttype':[{'id':5,'name':'A','accounttype':'1','level':1,"
                + "'accounttableid':10},{'id':6,'name':'B','accounttype':'2','level':1,'accounttableid':10}],"
                + "'bd_accountview':[{'id':900,'accounttype':5}]}");
        String refused = "[该科目类型已关联会计科目，不允许修改科目属性。]";
        // The referenced type is refused whether its attribute or its table changes, and the
        // stored attribute stays '1'.
        assertEquals(refused, save("{'id':5,'accounttype':'3'}").getMessages().toString());
        assertEquals(refused, save("{'id':5,'accounttableid':20}").getMessages().toString());
        assertEquals("1", load("bd_accounttype", 5).getString("accounttype"));
        // A name change does not touch the attribute or the table, so it is allowed even on a
        // referenced type.
        assertTrue(save("{'id':5,'name':'A2'}").isSuccess());
        // The unreferenced type may change its attribute and its table together.
        OperationResult unreferenced = save("{'id':6,'accounttype':'4','accounttableid':20}");
        assertTrue(unreferenced.isSuccess(), unreferenced.getMessages().toString());
        assertEquals("4", load("bd_accounttype", 6).getString("accounttype"));
    }
}
