package kd.taxc.bdtaxr.common.vo;

import java.util.Date;

/** Stand-in for the tax base module's parameters of a declaration template's dynamic rows. */
public class BussinessParamsVo {

    private String orgId;
    private Date startDate;
    private Date endDate;

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }
}
