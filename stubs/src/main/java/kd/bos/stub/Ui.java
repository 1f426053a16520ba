package kd.bos.stub;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.field.ComboItem;

/** Plumbing of the host platform stand-in: what a person sees of a view's controls. */
public class Ui {
    public final Map<String, Boolean> visible = new LinkedHashMap<>();
    public final Map<String, Boolean> enabled = new LinkedHashMap<>();
    public final Map<String, String> labels = new LinkedHashMap<>();
    public final Map<String, String> captions = new LinkedHashMap<>();
    public final Map<String, List<ComboItem>> comboItems = new LinkedHashMap<>();
    public final Map<String, int[]> selectedRows = new HashMap<>();
    public final Map<String, String> currentTabs = new HashMap<>();
    public final Map<String, Map<String, Object>> metadata = new LinkedHashMap<>();
}
