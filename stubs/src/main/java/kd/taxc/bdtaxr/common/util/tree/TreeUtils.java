package kd.taxc.bdtaxr.common.util.tree;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;

/** Stand-in for the tax base module's org tree helpers. */
public class TreeUtils {

    /** The nodes whose parent is not among the nodes. */
    public static List<TreeNode> findRoot(List<TreeNode> nodes) {
        Set<String> ids = new HashSet<>();
        for (TreeNode node : nodes) {
            ids.add(node.getId());
        }
        List<TreeNode> roots = new ArrayList<>();
        for (TreeNode node : nodes) {
            if (node.getParentid() == null || !ids.contains(node.getParentid())) {
                roots.add(node);
            }
        }
        return roots;
    }

    /** The permitted orgs (id, number, name, parent), optionally only tax orgs. */
    public static DynamicObjectCollection queryOrgListHasPermission(HasPermOrgResult result, boolean taxOrgOnly) {
        List<QFilter> filters = new ArrayList<>();
        if (!result.hasAllOrgPerm()) {
            filters.add(new QFilter("id", "in", result.getHasPermOrgs()));
        }
        if (taxOrgOnly) {
            filters.add(new QFilter("istaxorg", "=", true));
        }
        return QueryServiceHelper.query("bos_org", "id,number,name,parent", filters.toArray(new QFilter[0]), "number asc");
    }
}
