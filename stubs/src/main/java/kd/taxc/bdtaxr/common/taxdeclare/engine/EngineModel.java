package kd.taxc.bdtaxr.common.taxdeclare.engine;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.IPageCache;

/** Stand-in for the tax base module's engine input: org, period, declare type, page cache, custom values. */
public class EngineModel {

    private final String orgId;
    private final String startDate;
    private final String endDate;
    private final String declareType;
    private final IPageCache pageCache;
    private final Map<String, Object> custom = new HashMap<>();

    public EngineModel(String orgId, String startDate, String endDate) {
        this(orgId, startDate, endDate, null, null);
    }

    public EngineModel(String orgId, String startDate, String endDate, String declareType, IPageCache pageCache) {
        this.orgId = orgId;
        this.startDate = startDate;
        this.endDate = endDate;
        this.declareType = declareType;
        this.pageCache = pageCache;
    }

    public void addCustom(String key, Object value) {
        custom.put(key, value);
    }

    public Map<String, Object> getCustom() {
        return custom;
    }

    public String getOrgId() {
        return orgId;
    }

    public String getStartDate() {
        return startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    /** The declare type given, else the custom value "declaretype". */
    public String getDeclareType() {
        return declareType != null ? declareType : (String) custom.get("declaretype");
    }

    public IPageCache getPageCache() {
        return pageCache;
    }
}
