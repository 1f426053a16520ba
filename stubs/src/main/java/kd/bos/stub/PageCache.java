package kd.bos.stub;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.IPageCache;

/** Plumbing of the host platform stand-in: the page cache of one view. */
public class PageCache implements IPageCache {

    private final Map<String, String> values = new LinkedHashMap<>();

    public String get(String key) {
        return values.get(key);
    }

    public void put(String key, String value) {
        values.put(key, value);
    }

    public void remove(String key) {
        values.remove(key);
    }

    public String getBigObject(String key) {
        return values.get("big:" + key);
    }

    public void putBigObject(String key, String value) {
        values.put("big:" + key, value);
    }

    public Map<String, String> all() {
        return values;
    }
}
