package kd.taxc.bdtaxr.common.taxdeclare;

import java.util.Date;

import kd.bos.form.IFormView;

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

    /** Both dates given and the start not after the end; else the reason is shown. */
    public static boolean isValid(IFormView view, Date start, Date end) {
        String invalid = start == null || end == null ? "请选择所属税期。"
                : start.after(end) ? "所属税期起不能晚于所属税期止。" : null;
        if (invalid != null) {
            view.showErrorNotification(invalid);
        }
        return invalid == null;
    }

    /** Sets the last period the tax limits allow without change events, and caches it. */
    public static void init(IFormView view, String startKey, String endKey, String[] taxLimits) {
        Date[] period = lastPeriod(taxLimits);
        view.getModel().beginInit();
        view.getModel().setValue(startKey, period[0]);
        view.getModel().setValue(endKey, period[1]);
        view.getModel().endInit();
        view.getPageCache().put("skssqq", DateUtils.format(period[0]));
        view.getPageCache().put("skssqz", DateUtils.format(period[1]));
    }
}
