/*
 * Pushing account settings into vouchers (bd_accountview / updatevoucher): the JSON sent to the
 * general ledger, and the refusal of an account whose mutex another user holds.
 */
package kd.fi.bd.opplugin.accountingsys;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.RunnerTest;
import kd.bos.context.RequestContext;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.bd.util.AccountDataMutexUtil;

class UpdateVoucherOpTest extends RunnerTest {
    /**
     * Option values reach the operation as strings through Runner.operate.
     */
    private static final String STEP = "{'op':'updatevoucher','entity':'bd_accountview','ids':[1,2],'option':{'useorg':100,'accounttable':9}}";

    @BeforeEach
    void data() {
        // Account 1 (master 1) has check items on dimension 31 (type '1', field f1) and 33 (type
        // '3', field f3); account 2 (master 20) has none.
        seed("{'bos_user':[{'id':2,'name':'Other'}],'bd_asstacttype':[{'id':31,'flexfield':'f1','valuetype':'1'},{'id':33,'flexfield':'f3','valuetype':'3'}],'bd_accountview':["
                + "{'id':1,'accounttable':9,'masterid':1,'startdate':'2024-01-01','checkitementry':["
                + "{'asstactitem':31,'defaulid':'123'},{'asstactitem':33,'defaulid':'abc','enaccheck':true}]},"
                + "{'id':2,'accounttable':9,'masterid':20}]}");
    }

    @Test
    void sendsAccountSettings() {
        assertTrue(op(STEP).isSuccess());
        // Two runs give two recorded calls; only the first call's JSON is read.
        assertTrue(op(STEP).isSuccess());
        JSONObject param = JSON.parseObject((String) DispatchServiceHelper.CALLS.get(0).args[0]);
        assertEquals(2, DispatchServiceHelper.CALLS.size());
        assertEquals(Arrays.asList(100L, 9L), Arrays.asList(param.getLong("org"), param.getLong("accountTable")));
        JSONObject master2Id = param.getJSONObject("master2Id");
        // master2Id maps each master id to its account id: 1 to 1 and 20 to 2.
        assertEquals(Arrays.asList(1L, 2L), Arrays.asList(master2Id.getLong("1"), master2Id.getLong("20")));
        assertTrue(((String) DispatchServiceHelper.CALLS.get(0).args[0]).contains("\"20\":2"), "map keys as JSON text");
        JSONObject first = param.getJSONArray("accounts").getJSONObject(0);
        // The default '123' of the type-1 dimension is sent as the number 123, while 'abc' of type
        // 3 stays text, each keyed by its flex field.
        assertEquals("{\"f1\":123,\"f3\":\"abc\"}", first.getJSONObject("defaultAssgrp").toJSONString());
        // Only account 1 has an enaccheck check item, and only its isReci is true.
        assertEquals(Arrays.asList(true, false), Arrays.asList(first.getBoolean("isReci"),
                param.getJSONArray("accounts").getJSONObject(1).getBoolean("isReci")));
    }

    @Test
    void refusesAccountLockedByOtherUser() {
        // The lock on account 2 is taken as user Other, then the session goes back to user 1
        // before the operation.
        RequestContext.login(2L, "Other");
        AccountDataMutexUtil.require("bd_accountview", 2L, "save");
        RequestContext.login(1L, "Admin");
        OperationResult result = op(STEP);
        // Released before the asserts so that a failure cannot leave the lock held for later
        // tests.
        AccountDataMutexUtil.batchRelease("bd_accountview", Collections.singleton(2L));
        // Only account 2 is refused, with the lock holder's name; account 1 still succeeds.
        assertEquals(Arrays.asList("Other正在操作当前科目，请稍后再试。"), result.getMessages());
        assertEquals(Arrays.asList(1L), result.getSuccessPkIds());
    }
}
