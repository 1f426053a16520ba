package kd.bos.entity.datamodel.events;

/** Stand-in for the host platform's listener that formats grid cells before they are shown. */
public interface PackageDataListener {

    void packageData(PackageDataEvent e);
}
