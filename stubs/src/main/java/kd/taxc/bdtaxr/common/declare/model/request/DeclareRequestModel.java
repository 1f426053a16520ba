/*
 * Plain holder for a declaration main record's ids, bill number, org, template type and period
 * bounds given as text.
 */
package kd.taxc.bdtaxr.common.declare.model.request;

/** Stand-in for the tax base module's model of a declaration main record to create. */
public class DeclareRequestModel {

    private Long modelId;
    private Long id;
    private String billNo;
    private Long orgId;
    private String templateType;
    private String skssqq;
    private String skssqz;

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getTemplateType() {
        return templateType;
    }

    public void setTemplateType(String templateType) {
        this.templateType = templateType;
    }

    public String getSkssqq() {
        return skssqq;
    }

    public void setSkssqq(String skssqq) {
        this.skssqq = skssqq;
    }

    public String getSkssqz() {
        return skssqz;
    }

    public void setSkssqz(String skssqz) {
        this.skssqz = skssqz;
    }
}
