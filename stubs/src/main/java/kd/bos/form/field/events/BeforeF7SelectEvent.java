package kd.bos.form.field.events;

/** Stand-in for the host platform's BeforeF7SelectEvent. */
public class BeforeF7SelectEvent extends java.util.EventObject {

    private static final long serialVersionUID = 1L;
    private final kd.bos.entity.datamodel.events.IDataEntityProperty property;
    private final kd.bos.form.FormShowParameter formShowParameter;

    /**
     * The row argument is dropped, unlike the platform's event, which reports the row.
     */
    public BeforeF7SelectEvent(Object source, kd.bos.entity.datamodel.events.IDataEntityProperty property, kd.bos.form.FormShowParameter formShowParameter, int row) {
        super(source);
        this.property = property;
        this.formShowParameter = formShowParameter;
    }

    public kd.bos.entity.datamodel.events.IDataEntityProperty getProperty() {
        return property;
    }

    public kd.bos.form.FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }
}
