package kd.bos.form.events;

/** Stand-in for the host platform's event before an operation; a plug-in may cancel it. */
public class BeforeDoOperationEventArgs extends java.util.EventObject {

    private static final long serialVersionUID = 1L;
    private boolean cancel;

    public BeforeDoOperationEventArgs(Object source) {
        super(source);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
