package kd.taxc.bdtaxr.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/** Stand-in for the tax base module's declaration main record lookup. */
public class YbnsrServiceHelper {

    /** The main record of the org for exactly that period, or null. */
    public static DynamicObject queryMultiDeclareMain(String table, long orgId, String taxCategory, String skssqq, String skssqz, String billStatus) {
        QFilter[] filters = {new QFilter("org", "=", orgId), new QFilter("skssqq", "=", DateUtils.stringToDate(skssqq)),
                new QFilter("skssqz", "=", DateUtils.stringToDate(skssqz)),
                billStatus == null ? null : new QFilter("billstatus", "=", billStatus)};
        DynamicObject[] rows = BusinessDataServiceHelper.load(table, "id", filters);
        return rows.length == 0 ? null : rows[0];
    }
}
