package kd.bos.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;
import kd.bos.stub.Values;

/** Stand-in for the host platform's business data service: whole records copied from the store. */
public class BusinessDataServiceHelper {

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        return load(entity, fields, filters, null);
    }

    /**
     * The fields argument is ignored, so every property of each stored record comes back, whereas
     * the platform loads only the listed fields.
     */
    public static DynamicObject[] load(String entity, String fields, QFilter[] filters, String orderBy) {
        List<DynamicObject> rows = Store.get().all(entity);
        rows.removeIf(r -> filters != null && !java.util.Arrays.stream(filters).allMatch(f -> f == null || f.test(r)));
        kd.bos.stub.Query.sort(rows, orderBy);
        return rows.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        for (DynamicObject r : Store.get().all(entity)) {
            if (Values.same(r.getPkValue(), pk)) {
                return r;
            }
        }
        return null;
    }

    public static DynamicObject loadSingle(String entity, String fields, QFilter[] filters) {
        DynamicObject[] rows = load(entity, fields, filters);
        return rows.length == 0 ? null : rows[0];
    }

    public static DynamicObject loadSingleFromCache(String entity, String fields, QFilter[] filters) {
        return loadSingle(entity, fields, filters);
    }

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
    }
}
