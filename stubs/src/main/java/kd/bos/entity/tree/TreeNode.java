package kd.bos.entity.tree;

/** Stand-in for the host platform's tree node (an org in a permitted org tree). */
public class TreeNode {

    private final String id;
    private final String parentid;

    public TreeNode(String parentid, String id) {
        this.parentid = parentid;
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public String getParentid() {
        return parentid;
    }
}
