package kd.bos.context;

/** Stand-in for the host platform's request context: the current user's org, set from the data file. */
public class RequestContext {

    private static final RequestContext CURRENT = new RequestContext();
    private long orgId;

    public static RequestContext get() {
        return CURRENT;
    }

    public static RequestContext getOrCreate() {
        return CURRENT;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }
}
