package kd.bos.entity.tree;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the host platform's tree node (an org in a permitted org tree). */
public class TreeNode {

    private String id;
    private String parentid;
    private String text;
    private List<TreeNode> children = new ArrayList<>();

    public TreeNode() {
    }

    public TreeNode(String parentid, String id, String text) {
        this.parentid = parentid;
        this.id = id;
        this.text = text;
    }

    public String getId() {
        return id;
    }

    public String getParentid() {
        return parentid;
    }

    public String getText() {
        return text;
    }

    public List<TreeNode> getChildren() {
        return children;
    }
}
