/* Stand-in for the platform's data mutex: per-record locks held in this process by user id. */
package kd.bos.mutex;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;

public class DataMutex implements AutoCloseable {

    /**
     * Locks live only in this JVM's static map, so other processes never see them, unlike the
     * platform's data mutex, which is shared between servers.
     */
    private static final Map<String, Long> HOLDERS = new ConcurrentHashMap<>();

    public static DataMutex create() {
        return new DataMutex();
    }

    public Map<String, Boolean> batchrequire(List<Map<String, Object>> requests) {
        Map<String, Boolean> result = new HashMap<>();
        for (Map<String, Object> req : requests) {
            String id = String.valueOf(req.get("dataObjId"));
            result.put(id, require(id, (String) req.get("groupId"), (String) req.get("entityKey"),
                    (String) req.get("operationKey"), Boolean.TRUE.equals(req.get("isStrict"))));
        }
        return result;
    }

    public Map<String, Boolean> batchRelease(List<Map<String, Object>> requests) {
        Map<String, Boolean> result = new HashMap<>();
        for (Map<String, Object> req : requests) {
            String id = String.valueOf(req.get("dataObjId"));
            result.put(id, release(id, (String) req.get("groupId"), (String) req.get("entityKey")));
        }
        return result;
    }

    public boolean require(String dataObjId, String groupId, String entityKey, String operationKey, boolean isStrict) {
        long user = RequestContext.get().getCurrUserId();
        Long holder = HOLDERS.putIfAbsent(key(dataObjId, groupId, entityKey), user);
        return holder == null || holder == user;
    }

    public boolean release(String dataObjId, String groupId, String entityKey) {
        return HOLDERS.remove(key(dataObjId, groupId, entityKey)) != null;
    }

    public Map<String, String> getLockInfo(String dataObjId, String groupId, String entityKey) {
        Long holder = HOLDERS.get(key(dataObjId, groupId, entityKey));
        if (holder == null) {
            return null;
        }
        Map<String, String> info = new HashMap<>();
        info.put("userid", String.valueOf(holder));
        return info;
    }

    private static String key(String dataObjId, String groupId, String entityKey) {
        return groupId + "/" + entityKey + "/" + dataObjId;
    }

    @Override
    public void close() {
    }
}
