// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.context;

/** Current user and org. A process-wide global (not thread-local), so pool threads see the login. */
public class RequestContext {
    private static volatile RequestContext current = new RequestContext(0L, 0L);

    static {
        // bills saved from now on take their numbers from code rules
        kd.bos.servicehelper.coderule.CodeRuleServiceHelper.installNumberer();
    }

    private final long userId;
    private final long orgId;

    private RequestContext(long userId, long orgId) {
        this.userId = userId;
        this.orgId = orgId;
    }

    /** Host side: log a user in, working in the given org. */
    public static void login(long userId, long orgId) {
        current = new RequestContext(userId, orgId);
    }

    public static RequestContext get() {
        return current;
    }

    public long getCurrUserId() {
        return userId;
    }

    public String getUserId() {
        return String.valueOf(userId);
    }

    public long getOrgId() {
        return orgId;
    }
}
