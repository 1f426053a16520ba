package kd.bos.form.control.events;

/** Stand-in for the host platform's TreeNodeEvent. */
public class TreeNodeEvent extends java.util.EventObject {

    private static final long serialVersionUID = 1L;

    public TreeNodeEvent(Object source) {
        super(source);
    }
}
