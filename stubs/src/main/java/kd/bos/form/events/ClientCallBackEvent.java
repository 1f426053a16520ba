package kd.bos.form.events;

/** Stand-in for the host platform's ClientCallBackEvent. */
public class ClientCallBackEvent extends java.util.EventObject {

    private static final long serialVersionUID = 1L;
    private final String name;

    public ClientCallBackEvent(Object source, String name) {
        super(source);
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
