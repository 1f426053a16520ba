package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Store;

/** Stand-in for the host platform's delete service: removes the matching records of the store. */
public class DeleteServiceHelper {

    public static int delete(String entity, QFilter[] filters) {
        DynamicObject[] rows = BusinessDataServiceHelper.load(entity, "id", filters);
        for (DynamicObject r : rows) {
            Store.get().remove(entity, r);
        }
        return rows.length;
    }
}
