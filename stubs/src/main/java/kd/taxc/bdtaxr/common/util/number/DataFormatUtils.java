package kd.taxc.bdtaxr.common.util.number;

import java.math.BigDecimal;
import java.text.DecimalFormat;

/** Stand-in for the tax base module's number formats. */
public class DataFormatUtils {

    /** Puts thousands separators into a number, keeping its decimals: "12345.5" gives "12,345.5". */
    public static String formatMicrometer(String text) {
        if (text == null || text.trim().isEmpty()) {
            return text;
        }
        BigDecimal value = new BigDecimal(text.trim().replace(",", ""));
        DecimalFormat format = new DecimalFormat(",##0");
        format.setMinimumFractionDigits(Math.max(0, value.scale()));
        format.setMaximumFractionDigits(Math.max(0, value.scale()));
        return format.format(value);
    }
}
