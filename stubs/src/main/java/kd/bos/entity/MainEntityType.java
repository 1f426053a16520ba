package kd.bos.entity;

/** Stand-in for the host platform's entity metadata: here just the entity's name. */
public class MainEntityType {

    private final String name;

    public MainEntityType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
