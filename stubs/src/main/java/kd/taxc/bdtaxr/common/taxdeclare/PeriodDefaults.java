package kd.taxc.bdtaxr.common.taxdeclare;

import java.util.Date;

import kd.taxc.bdtaxr.common.util.date.DateUtils;

/** Part of the tax base module stand-in: the default period of a declaration page. */
public final class PeriodDefaults {

    private PeriodDefaults() {
    }

    /** Last quarter when the first allowed period type is "season", else last month. */
    public static Date[] lastPeriod(String[] taxLimits) {
        if (taxLimits.length > 0 && "season".equals(taxLimits[0])) {
            Date start = DateUtils.getFirstDateOfSeason(DateUtils.addMonth(new Date(), -3));
            return new Date[]{start, DateUtils.getLastDateOfSeason(start)};
        }
        Date start = DateUtils.getFirstDateOfMonth(DateUtils.addMonth(new Date(), -1));
        return new Date[]{start, DateUtils.getLastDateOfMonth(start)};
    }

    /** Both dates given and the start not after the end. */
    public static String invalid(Date start, Date end) {
        if (start == null || end == null) {
            return "请选择所属税期。";
        }
        if (start.after(end)) {
            return "所属税期起不能晚于所属税期止。";
        }
        return null;
    }
}
