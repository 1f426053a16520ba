package kd.taxc.bdtaxr.common.assist;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * Stand-in for the tax base module's assist parameters (tctb_assist_param): the values of a
 * parameter number, such as a surcharge rate, for the org whose validity covers the period.
 */
public class AssistService {

    public static List<String> queryAssistParams(String number, String orgId, String skssqq, String skssqz) {
        QFilter[] filters = {new QFilter("number", "=", number), new QFilter("org", "=", Long.parseLong(orgId)),
                new QFilter("startdate", "<=", DateUtils.stringToDate(skssqq)),
                new QFilter("enddate", "is null", null).or(new QFilter("enddate", ">=", DateUtils.stringToDate(skssqz)))};
        List<String> values = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("tctb_assist_param", "value", filters)) {
            values.add(row.getString("value"));
        }
        return values;
    }
}
