package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Store;

/** Stand-in for the host platform's save service: stores copies, giving new records an id. */
public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] records) {
        for (DynamicObject r : records) {
            Store.get().save(r);
        }
        return records;
    }
}
