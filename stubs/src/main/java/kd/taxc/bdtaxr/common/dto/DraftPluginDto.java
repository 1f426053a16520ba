package kd.taxc.bdtaxr.common.dto;

/** Stand-in for the tax base module's draft step carrier, handed to runEngineBeforeNextStep. */
public class DraftPluginDto {

    private final String orgId;
    private final String startDate;
    private final String endDate;

    public DraftPluginDto(String orgId, String startDate, String endDate) {
        this.orgId = orgId;
        this.startDate = startDate;
        this.endDate = endDate;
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
}
