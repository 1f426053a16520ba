package kd.taxc.bdtaxr.common.util.param;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Stand-in for the tax base module's tax parameters: records of tctb_tax_param per app, key and org. */
public class SystemParamUtil {

    public static boolean getZeroDeclareParameter(String app, String key, long orgId) {
        return QueryServiceHelper.exists("tctb_tax_param", new QFilter[]{new QFilter("app", "=", app),
                new QFilter("key", "=", key), new QFilter("org", "=", orgId), new QFilter("value", "=", "true")});
    }
}
