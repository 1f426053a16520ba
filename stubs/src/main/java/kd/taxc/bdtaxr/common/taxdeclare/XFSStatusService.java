package kd.taxc.bdtaxr.common.taxdeclare;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * Stand-in for the tax base module's consumption-tax declaration status (tcct_declare_status):
 * one row per org, period and declare type; "0" started, "1" draft built, "2" declared.
 */
public class XFSStatusService {

    private String declaretype;

    public void setDeclaretype(String declaretype) {
        this.declaretype = declaretype;
    }

    public String getStatusEntity() {
        return "tcct_declare_status";
    }

    public DynamicObject queryOne(String orgId, String startdate, String enddate) {
        DynamicObject[] rows = BusinessDataServiceHelper.load(getStatusEntity(), "id,status", filters(orgId, startdate, enddate));
        return rows.length == 0 ? null : rows[0];
    }

    public void deleteStatus(String orgId, String startdate, String enddate) {
        DeleteServiceHelper.delete(getStatusEntity(), filters(orgId, startdate, enddate));
    }

    private QFilter[] filters(String orgId, String startdate, String enddate) {
        return new QFilter[]{new QFilter("orgid", "=", orgId), new QFilter("startdate", "=", DateUtils.stringToDate(startdate)),
                new QFilter("enddate", "=", DateUtils.stringToDate(enddate)),
                declaretype == null ? null : new QFilter("declaretype", "=", declaretype)};
    }

    public void updateStatus(String orgId, String startdate, String enddate, String status) {
        DynamicObject row = queryOne(orgId, startdate, enddate);
        if (row != null) {
            row.set("status", status);
            SaveServiceHelper.save(new DynamicObject[]{row});
        }
    }
}
