package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereport.service.impl;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/** Stand-in for the tax base module's consumption-tax-and-surcharge report service: bill numbers. */
public class XfsjfjDeclareReportServiceImpl {

    /** XFSJFJ, the org's number (or id) and the period, e.g. XFSJFJ-1001-20260201-20260228. */
    public String getBillNumber(Date skssqq, Date skssqz, String orgId, Map<String, Object> extend) {
        DynamicObject org = QueryServiceHelper.queryOne("bos_org", "number", new QFilter[]{new QFilter("id", "=", Long.parseLong(orgId))});
        String orgNumber = org == null ? orgId : org.getString("number");
        return "XFSJFJ-" + orgNumber + "-" + DateUtils.format(skssqq, "yyyyMMdd") + "-" + DateUtils.format(skssqz, "yyyyMMdd");
    }
}
