package kd.bos.stub;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;

/** Plumbing of the host platform stand-in: data objects as plain maps and lists for JSON. */
public final class Json {

    private Json() {
    }

    public static Object toPlain(Object v) {
        if (v instanceof DynamicObject) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : ((DynamicObject) v).getValues().entrySet()) {
                m.put(e.getKey(), toPlain(e.getValue()));
            }
            return m;
        }
        if (v instanceof LocaleString) {
            return ((LocaleString) v).toMap();
        }
        if (v instanceof Collection) {
            List<Object> l = new ArrayList<>();
            for (Object o : (Collection<?>) v) {
                l.add(toPlain(o));
            }
            return l;
        }
        return v;
    }
}
