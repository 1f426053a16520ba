package kd.bos.orm.query;

/** Stand-in for the host platform's compare operators. */
public class QCP {
    public static final String equals = "=";
    public static final String not_equals = "!=";
    public static final String large_equals = ">=";
    public static final String less_equals = "<=";
    public static final String in = "in";
}
