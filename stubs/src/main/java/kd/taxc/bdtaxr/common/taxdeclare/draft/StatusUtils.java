package kd.taxc.bdtaxr.common.taxdeclare.draft;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/** Stand-in for the tax base module's declaration status of a template (tctb_declare_status). */
public class StatusUtils {

    /** Creates or updates the status of the template for the org, period and business type. */
    public static void createStatus(String templateType, String orgId, String skssqq, String skssqz, String status,
                                    String type, String remark) {
        QFilter[] filters = {new QFilter("templatetype", "=", templateType), new QFilter("orgid", "=", orgId),
                new QFilter("startdate", "=", DateUtils.stringToDate(skssqq)),
                new QFilter("enddate", "=", DateUtils.stringToDate(skssqz)), new QFilter("type", "=", type)};
        DynamicObject[] rows = BusinessDataServiceHelper.load("tctb_declare_status", "id", filters);
        DynamicObject row = rows.length > 0 ? rows[0] : BusinessDataServiceHelper.newDynamicObject("tctb_declare_status");
        row.set("templatetype", templateType);
        row.set("orgid", orgId);
        row.set("startdate", DateUtils.stringToDate(skssqq));
        row.set("enddate", DateUtils.stringToDate(skssqz));
        row.set("type", type);
        row.set("status", status);
        SaveServiceHelper.save(new DynamicObject[]{row});
    }
}
