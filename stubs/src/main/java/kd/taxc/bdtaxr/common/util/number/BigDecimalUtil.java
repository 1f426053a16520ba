package kd.taxc.bdtaxr.common.util.number;

import java.math.BigDecimal;
import java.text.DecimalFormat;

/** Stand-in for the tax base module's decimal helpers. */
public class BigDecimalUtil {

    /** Formats with a DecimalFormat pattern; null counts as zero. */
    public static String format(BigDecimal value, String pattern) {
        return new DecimalFormat(pattern).format(value == null ? BigDecimal.ZERO : value);
    }
}
