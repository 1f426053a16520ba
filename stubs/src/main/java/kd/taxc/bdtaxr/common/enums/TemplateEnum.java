package kd.taxc.bdtaxr.common.enums;

/** Stand-in for the tax base module's declaration templates: the declaration page of each. */
public enum TemplateEnum {
    CCXWS("tcct_declare_page");

    private final String declarePage;

    TemplateEnum(String declarePage) {
        this.declarePage = declarePage;
    }

    public String getDeclarePage() {
        return declarePage;
    }
}
