package kd.bos.entity.datamodel.events;

/** Stand-in for the host platform's field metadata: its key. */
public class IDataEntityProperty {

    private final String name;

    public IDataEntityProperty(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
