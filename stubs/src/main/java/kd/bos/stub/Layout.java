package kd.bos.stub;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

/**
 * Plumbing of the host platform stand-in: a form layout read from {@code forms/<formId>.json} on
 * the class path: its plug-ins, fields (with their entry and default value), entries and controls.
 */
public class Layout {

    public final String formId;
    public String entity;
    public final List<String> plugins = new ArrayList<>();
    /** field key to type: text, decimal, integer, date, combo, checkbox, basedata:X, mulbasedata:X. */
    public final Map<String, String> fields = new LinkedHashMap<>();
    /** field key to the entry holding it; header fields are absent. */
    public final Map<String, String> fieldEntry = new LinkedHashMap<>();
    /** field key to the value a new row or new data starts with. */
    public final Map<String, String> defaults = new LinkedHashMap<>();
    /** entry key to its control type: grid or card. */
    public final Map<String, String> entries = new LinkedHashMap<>();
    /** control key to type: label, button, tab:a,b, toolbar:x,y, cardcontainer:formA,formB. */
    public final Map<String, String> controls = new LinkedHashMap<>();
    /** toolbar items run as operations of the form (save, refresh). */
    public final List<String> operations = new ArrayList<>();

    private Layout(String formId) {
        this.formId = formId;
    }

    public static Layout load(String formId) {
        InputStream in = Layout.class.getResourceAsStream("/forms/" + formId + ".json");
        if (in == null) {
            return null;
        }
        try (InputStream s = in) {
            byte[] bytes = new byte[s.available()];
            int n = 0;
            while (n < bytes.length) {
                n += s.read(bytes, n, bytes.length - n);
            }
            JSONObject json = JSON.parseObject(new String(bytes, StandardCharsets.UTF_8), Feature.OrderedField);
            Layout layout = new Layout(formId);
            layout.entity = json.getString("entity") != null ? json.getString("entity") : formId;
            layout.plugins.addAll(json.getJSONArray("plugins").toJavaList(String.class));
            putAll(layout.fields, json.getJSONObject("fields"));
            JSONObject entries = json.getJSONObject("entries");
            if (entries != null) {
                for (String entry : entries.keySet()) {
                    JSONObject e = entries.getJSONObject(entry);
                    layout.entries.put(entry, e.getString("control"));
                    Map<String, String> f = new LinkedHashMap<>();
                    putAll(f, e.getJSONObject("fields"));
                    layout.fields.putAll(f);
                    for (String key : f.keySet()) {
                        layout.fieldEntry.put(key, entry);
                    }
                }
            }
            putAll(layout.defaults, json.getJSONObject("defaults"));
            putAll(layout.controls, json.getJSONObject("controls"));
            if (json.getJSONArray("operations") != null) {
                layout.operations.addAll(json.getJSONArray("operations").toJavaList(String.class));
            }
            return layout;
        } catch (IOException e) {
            throw new IllegalStateException("layout " + formId, e);
        }
    }

    private static void putAll(Map<String, String> to, JSONObject from) {
        if (from != null) {
            for (String key : from.keySet()) {
                to.put(key, from.getString(key));
            }
        }
    }

    public String controlType(String key) {
        String t = controls.get(key);
        return t == null ? null : t.split(":")[0];
    }

    public List<String> controlItems(String key) {
        String t = controls.get(key);
        List<String> items = new ArrayList<>();
        if (t != null && t.contains(":")) {
            for (String s : t.substring(t.indexOf(':') + 1).split(",")) {
                items.add(s.trim());
            }
        }
        return items;
    }
}
