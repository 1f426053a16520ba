package kd.taxc.bdtaxr.common.util.metadata;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Stand-in for the tax base module's metadata helper: the field names of an entity, comma-joined. */
public class MetadataUtil {

    public static String getAllFieldString(String entity) {
        Set<String> fields = new LinkedHashSet<>();
        fields.add("id");
        for (DynamicObject record : BusinessDataServiceHelper.load(entity, "id", null)) {
            fields.addAll(record.getValues().keySet());
        }
        return String.join(",", fields);
    }
}
