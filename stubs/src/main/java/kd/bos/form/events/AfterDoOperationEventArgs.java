package kd.bos.form.events;

/** Stand-in for the host platform's AfterDoOperationEventArgs. */
public class AfterDoOperationEventArgs extends java.util.EventObject {

    private static final long serialVersionUID = 1L;
    private final String operateKey;

    public AfterDoOperationEventArgs(Object source, String operateKey) {
        super(source);
        this.operateKey = operateKey;
    }

    public String getOperateKey() {
        return operateKey;
    }
}
