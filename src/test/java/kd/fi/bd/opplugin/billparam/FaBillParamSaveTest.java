/*
 * Save of a bill parameter (fa_billparam / save): the job, and the value conversion with the
 * cache drop that lets BillParamUtil read a saved value anew, and the business-service check.
 */
package kd.fi.bd.opplugin.billparam;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import host.RunnerTest;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.bd.util.BillParamUtil;

class FaBillParamSaveTest extends RunnerTest {
    /**
     * Saving a param with this number records the job-reset call checked below.
     */
    private static final String ENHANCE = "fi.gl.voucher.query.countrange.enhance.enable";

    private static OperationResult save(String record) {
        return op("{'op':'save','entity':'fa_billparam','data':[" + record + "]}");
    }

    @Test
    void savesParamFromTypeAndResetsJob() {
        seed("{'fa_billparamtype':[{'id':1,'number':'p.date','valuetype':'date'},"
                + "{'id':2,'number':'" + ENHANCE + "','valuetype':'boolean'}]}");
        // param is copied from the type's number, and the date is stored in value as the text
        // 2024-03-01.
        OperationResult result = save("{'paramtype':1,'dateval':'2024-03-01','canmodify':true}");
        assertTrue(result.isSuccess(), result.getMessages().toString());
        assertEquals("p.date", load("fa_billparam", result.getSuccessPkIds().get(0)).getString("param"));
        assertEquals("2024-03-01", load("fa_billparam", result.getSuccessPkIds().get(0)).getString("value"));
        assertTrue(save("{'paramtype':2,'booleanval':true,'canmodify':true}").isSuccess());
        // Only the ENHANCE save left a call; the date param added none.
        assertEquals("[fi/gl/IVoucherCountSchTaskService.reSetingSchJobStatus[]]", DispatchServiceHelper.CALLS.toString());
        // Drops ENHANCE from BillParamUtil's cache so that its value does not reach other tests.
        BillParamUtil.removeKeyFromCache(ENHANCE);
    }

    @Test
    void convertsValuesAndDropsCache() {
        seed("{'fa_billparamtype':[{'id':1,'number':'p.combo','valuetype':'combox'},"
                + "{'id':2,'number':'p.count','valuetype':'text'}]}");
        // 21 ten-letter pieces joined by 20 commas make 230 characters, over the 200 allowed.
        assertEquals("[参数值最多输入“200”个字符。]", save("{'paramtype':1,'comboxval':'"
                + String.join(",", Collections.nCopies(21, "abcdefghij")) + "','canmodify':true}").getMessages().toString());
        // Empty items are dropped: ',a,,b,' is stored as 'a,b'.
        OperationResult combo = save("{'paramtype':1,'comboxval':',a,,b,','canmodify':true}");
        assertEquals("a,b", load("fa_billparam", combo.getSuccessPkIds().get(0)).getString("value"));
        try {
            // With no p.count saved, the default 3 comes back; after the save it reads 5 and after
            // the edit 7, so each save lets the next read see the new value.
            assertEquals(3, BillParamUtil.getIntegerValue("fibd", "p.count", 3));
            Object id = save("{'paramtype':2,'value':'5','canmodify':true}").getSuccessPkIds().get(0);
            assertEquals(5, BillParamUtil.getIntegerValue("fibd", "p.count", 3));
            assertTrue(save("{'id':" + id + ",'value':'7'}").isSuccess());
            assertEquals(7, BillParamUtil.getIntegerValue("fibd", "p.count", 3));
            assertEquals("7", BillParamUtil.getStringValue("fibd", "p.count", ""));
        } finally {
            // In finally so the cached p.count never outlives the test, even when an assertion
            // fails.
            BillParamUtil.removeKeyFromCache("p.count");
        }
    }

    @Test
    void businessServiceReplyIsTheError() {
        // args[1] carries the value; an empty reply accepts it, and any other reply becomes the
        // save's message as it is.
        DispatchServiceHelper.register("ParamCheckService", "validate", args -> "v1".equals(args[1]) ? "" : "值不合法：" + args[1]);
        seed("{'fa_billparamtype':[{'id':1,'number':'p.svc','valuetype':'text','bizservice':'ParamCheckService'}]}");
        assertTrue(save("{'paramtype':1,'value':'v1','canmodify':true}").isSuccess());
        // v2 is rejected with the handler's text as the only message.
        assertEquals("[值不合法：v2]", save("{'paramtype':1,'value':'v2','canmodify':true,'org':9}").getMessages().toString());
    }
}
