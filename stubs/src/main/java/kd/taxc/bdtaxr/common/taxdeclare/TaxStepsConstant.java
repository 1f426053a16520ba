package kd.taxc.bdtaxr.common.taxdeclare;

import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in for the tax base module's declaration steps: focus page to the form it shows. */
public class TaxStepsConstant {

    /** Consumption-tax declaration: page "1" the draft editor, page "2" the declaration. */
    public static Map<String, String> getTcct() {
        Map<String, String> pages = new LinkedHashMap<>();
        pages.put("1", "tcct_draft_edit");
        pages.put("2", "tcct_declare_sbb");
        return pages;
    }

    /** Consumption-tax draft editor: page "1" the draft tabs. */
    public static Map<String, String> getTcctDg() {
        Map<String, String> pages = new LinkedHashMap<>();
        pages.put("1", "tcct_draft_tabs");
        return pages;
    }
}
