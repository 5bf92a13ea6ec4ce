/* Stand-in for the platform's distributed lock: locks held in this process, keyed by their key, with the user who took them. */
package kd.bos.dlock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;

public class DLock implements AutoCloseable {

    private static final Map<String, DLock> HOLDERS = new ConcurrentHashMap<>();

    private final String key;

    private final long userId = RequestContext.get().getCurrUserId();

    private DLock(String key) {
        this.key = key;
    }

    public static DLock create(String key) {
        return new DLock(key);
    }

    public DLock fastMode() {
        return this;
    }

    public boolean tryLock() {
        return HOLDERS.putIfAbsent(key, this) == null || HOLDERS.get(key) == this;
    }

    /** The id of the user holding this key's lock, or null when it is free. */
    public Long getLockUserId() {
        DLock holder = HOLDERS.get(key);
        return holder == null ? null : holder.userId;
    }

    public void unlock() {
        HOLDERS.remove(key);
    }

    @Override
    public void close() {
        HOLDERS.remove(key, this);
    }
}
