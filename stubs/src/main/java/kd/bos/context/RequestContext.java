/* Stand-in for the platform's request context: the current user and global session id of this process. */
package kd.bos.context;

import java.util.UUID;

public class RequestContext {

    /**
     * Shared by every thread here, whereas the platform keeps one context per request thread.
     */
    private static volatile RequestContext current = new RequestContext(1L, "Admin");

    private final long userId;
    private final String userName;
    private final String globalSessionId = UUID.randomUUID().toString();

    private RequestContext(long userId, String userName) {
        this.userId = userId;
        this.userName = userName;
    }

    public static RequestContext get() {
        return current;
    }

    public static void login(long userId, String userName) {
        current = new RequestContext(userId, userName);
    }

    public String getUserId() {
        return String.valueOf(userId);
    }

    public long getCurrUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getGlobalSessionId() {
        return globalSessionId;
    }
}
