package kd.taxc.bdtaxr.common.constant;

/** Stand-in for the tax base module's tax applications: app id and the tax category it declares. */
public enum TaxAppEnum {
    TCCT("tcct", "xfs");

    private final String appId;
    private final String categoryCode;

    TaxAppEnum(String appId, String categoryCode) {
        this.appId = appId;
        this.categoryCode = categoryCode;
    }

    public static TaxAppEnum getEnumInstanceByAppid(String appId) {
        for (TaxAppEnum app : values()) {
            if (app.appId.equals(appId)) {
                return app;
            }
        }
        return null;
    }

    public String getCategoryCode() {
        return categoryCode;
    }
}
