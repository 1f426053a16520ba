package kd.taxc.bdtaxr.common.tctb.common.util;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.tctb.helper.LicenseCheckServiceHelper;

/**
 * Stand-in for the tax base module's org checks. A true result means the org failed and the
 * reason was shown. {@link #check} adds the licence check, which always refuses here.
 */
public class OrgCheckUtil {

    /** The org checks: the org exists, is enabled and a tax org, and has the tax type enabled. */
    public static boolean withoutLicenseCheck(IFormView view, String orgId, String appId, String taxType) {
        if (orgId == null || orgId.trim().isEmpty()) {
            view.showErrorNotification("请先选择组织");
            return true;
        }
        DynamicObject org = QueryServiceHelper.queryOne("bos_org", "id,name,enable,istaxorg",
                new QFilter[]{new QFilter("id", "=", Long.parseLong(orgId))});
        if (org == null || !org.getBoolean("enable") || !org.getBoolean("istaxorg")) {
            view.showErrorNotification("组织" + orgId + "未启用或不是税务组织。");
            return true;
        }
        if (!Boolean.TRUE.equals(TaxcMainDataServiceHelper.isTaxcMainXfsEnableByOrgId(Long.parseLong(orgId)).getData())) {
            view.showErrorNotification(org.getString("name") + "未开通消费税，请前往税种卡片进行配置。");
            return true;
        }
        return false;
    }

    /** The org checks, then the licence check. */
    public static boolean check(IFormView view, String orgId, String appId, String taxType) {
        return withoutLicenseCheck(view, orgId, appId, taxType) || LicenseCheckServiceHelper.check(orgId, view, appId);
    }

    /** The login org when it is in the list, else the first org of the list, else null. */
    public static Long setDefaultOrg(IFormView view, long loginOrgId, DynamicObjectCollection orgs) {
        for (DynamicObject org : orgs) {
            if (org.getLong("id") == loginOrgId) {
                return loginOrgId;
            }
        }
        return orgs.isEmpty() ? null : orgs.get(0).getLong("id");
    }

    /** The first permitted consumption-tax org, or null. */
    public static String findTaxOrg(IFormView view, String orgKey, IPageCache pageCache) {
        List<TreeNode> nodes = OrgUtils.getAllPermNodes(view.getFormShowParameter().getAppId(), view.getEntityId(), "xfs");
        return nodes.isEmpty() ? null : nodes.get(0).getId();
    }
}
