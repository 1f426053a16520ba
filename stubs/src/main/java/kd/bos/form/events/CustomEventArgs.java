package kd.bos.form.events;

/** Stand-in for the host platform's CustomEventArgs. */
public class CustomEventArgs extends java.util.EventObject {

    private static final long serialVersionUID = 1L;
    private final String key;

    /**
     * The eventName and eventArgs arguments are dropped here, while the platform's event exposes
     * both.
     */
    public CustomEventArgs(Object source, String key, String eventName, String eventArgs) {
        super(source);
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
