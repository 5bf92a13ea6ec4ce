/*
 * Per-account data mutexes (the platform's DataMutex): take one for an account, tell who holds it,
 * and release a batch.
 */
package kd.fi.bd.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.mutex.DataMutex;

/**
 * All three methods use the group default_netctrl and the id as text. A lock taken by require is
 * found by getLockUserId and freed by batchRelease only when the same entity key is passed.
 */
public class AccountDataMutexUtil {
    private static final String GROUP = "default_netctrl";

    /**
     * 申请数据互斥锁，成功返回true
     */
    public static boolean require(String entity, Long id, String operationKey) {
        // The try-with-resources block closes the DataMutex handle after each single call, so no
        // handle is kept between calls.
        try (DataMutex mutex = DataMutex.create()) {
            return mutex.require(String.valueOf(id), GROUP, entity, operationKey, true);
        }
    }

    /**
     * 持有互斥锁的用户id，未加锁返回null
     */
    public static Long getLockUserId(String entity, Long id) {
        try (DataMutex mutex = DataMutex.create()) {
            Map<String, String> info = mutex.getLockInfo(String.valueOf(id), GROUP, entity);
            // A null lock info means nobody holds the mutex, and this method then returns null.
            return info == null ? null : Long.valueOf(info.get("userid"));
        }
    }

    /**
     * 批量释放数据互斥锁
     */
    public static void batchRelease(String entity, Set<Long> ids) {
        // Builds one request per id with the same group and entity key that require used. An empty
        // set still reaches batchRelease, as an empty list.
        List<Map<String, Object>> requests = new ArrayList<>(ids.size());
        for (Long id : ids) {
            Map<String, Object> request = new HashMap<>(4);
            request.put("dataObjId", id);
            request.put("groupId", GROUP);
            request.put("entityKey", entity);
            requests.add(request);
        }
        try (DataMutex mutex = DataMutex.create()) {
            mutex.batchRelease(requests);
        }
    }
}
