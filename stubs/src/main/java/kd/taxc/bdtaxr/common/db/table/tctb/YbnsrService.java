package kd.taxc.bdtaxr.common.db.table.tctb;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/** Stand-in for the tax base module's return lookup over tcvat_nsrxx (org, type, period). */
public class YbnsrService {

    /** The id of the org's return of that type for the period moved by the given months, or null. */
    public static String queryYbnsrPre(String orgId, String type, String skssqq, String skssqz, int months) {
        QFilter[] filters = {new QFilter("org", "=", Long.parseLong(orgId)), new QFilter("type", "=", type),
                new QFilter("skssqq", "=", DateUtils.addMonth(DateUtils.stringToDate(skssqq), months)),
                new QFilter("skssqz", "=", DateUtils.getLastDateOfMonth(DateUtils.addMonth(DateUtils.stringToDate(skssqz), months)))};
        DynamicObject row = QueryServiceHelper.queryOne("tcvat_nsrxx", "id", filters);
        return row == null ? null : row.getString("id");
    }
}
