package kd.taxc.bdtaxr.common.tctb.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Stand-in for the tax base module's permissions: the orgs of the current user are the records of
 * perm_userorg; with none recorded, the user may use all orgs.
 */
public class PermissionUtils {

    public static HasPermOrgResult getAllPermOrgs(IFormView view) {
        List<Long> orgs = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("perm_userorg", "org", null)) {
            orgs.add(row.getLong("org"));
        }
        return new HasPermOrgResult(orgs.isEmpty(), orgs);
    }
}
