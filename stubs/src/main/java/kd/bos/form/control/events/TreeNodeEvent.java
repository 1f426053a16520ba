package kd.bos.form.control.events;

/** Stand-in for the host platform's TreeNodeEvent. */
public class TreeNodeEvent extends java.util.EventObject {

    private static final long serialVersionUID = 1L;
    private final Object nodeId;

    public TreeNodeEvent(Object source, Object nodeId) {
        super(source);
        this.nodeId = nodeId;
    }

    public Object getNodeId() {
        return nodeId;
    }
}
