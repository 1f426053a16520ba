package kd.taxc.bdtaxr.common.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Stand-in for the tax base module's custom data source roles: role (orgstate, datastate,
 * yearstate, monthstate) to the field flagged with it.
 */
public class RuleConfigUtils {

    private static final String[] ROLES = {"orgstate", "datastate", "yearstate", "monthstate"};

    public static Map<String, String> get(long tableId) {
        Map<String, String> roles = new HashMap<>(4);
        for (DynamicObject field : QueryServiceHelper.query("tctb_custom_datasource",
                "entryentity.fieldname,entryentity.orgstate,entryentity.datastate,entryentity.yearstate,entryentity.monthstate",
                new QFilter[]{new QFilter("id", "=", tableId)})) {
            for (String role : ROLES) {
                if (field.getBoolean("entryentity." + role)) {
                    roles.put(role, field.getString("entryentity.fieldname"));
                }
            }
        }
        return roles;
    }
}
