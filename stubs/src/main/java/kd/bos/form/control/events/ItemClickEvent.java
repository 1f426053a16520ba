package kd.bos.form.control.events;

/** Stand-in for the host platform's ItemClickEvent. */
public class ItemClickEvent extends java.util.EventObject {

    private static final long serialVersionUID = 1L;
    private final String itemKey;

    public ItemClickEvent(Object source, String itemKey) {
        super(source);
        this.itemKey = itemKey;
    }

    public String getItemKey() {
        return itemKey;
    }
}
