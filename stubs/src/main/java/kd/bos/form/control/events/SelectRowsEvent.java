/*
 * oldRows is ignored; only newRows is kept.
 */
package kd.bos.form.control.events;

/** Stand-in for the host platform's SelectRowsEvent. */
public class SelectRowsEvent extends java.util.EventObject {

    private static final long serialVersionUID = 1L;
    private final java.util.List<Integer> newRows;

    public SelectRowsEvent(Object source, java.util.List<Integer> newRows, java.util.List<Integer> oldRows) {
        super(source);
        this.newRows = newRows;
    }

    public java.util.List<Integer> getNewRows() {
        return newRows;
    }
}
