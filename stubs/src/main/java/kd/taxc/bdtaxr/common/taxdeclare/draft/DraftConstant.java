package kd.taxc.bdtaxr.common.taxdeclare.draft;

/** Stand-in for the tax base module's draft constants: the draft number prefix of a template. */
public class DraftConstant {

    public static String getDraftNumberPrefix(String templateType) {
        if ("draft_xfsjypf".equals(templateType)) {
            return "XFSJYPFDG";
        }
        if ("draft_xfs".equals(templateType)) {
            return "XFSDG";
        }
        return "DG";
    }
}
