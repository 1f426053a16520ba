package kd.taxc.bdtaxr.common.tctb.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.tree.TreeUtils;

/** Stand-in for the tax base module's org tree: the permitted tax orgs that declare a tax type. */
public class OrgUtils {

    public static List<TreeNode> getAllPermNodes(String appId, String entityId, String taxType) {
        List<TreeNode> nodes = new ArrayList<>();
        for (DynamicObject org : TreeUtils.queryOrgListHasPermission(PermissionUtils.getAllPermOrgs(null), true)) {
            DynamicObject taxpayer = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(org.getLong("id")).getData();
            if (taxpayer != null && taxpayer.getDynamicObjectCollection("categoryentryentity").stream()
                    .anyMatch(c -> taxType.equals(c.getString("taxtype")))) {
                nodes.add(new TreeNode(org.getString("parent"), org.getString("id")));
            }
        }
        return nodes;
    }
}
