/*
 * Fills the consumption tax overview card with the current and the preceding filing period's
 * weighted tax burden rate, tax payable and tax relief, plus growth percentages against the
 * preceding period. When the card is created it reads the org, period_ and deadline_ keys from the
 * parent view's page cache. From the clock it builds a monthly window, or a quarterly one when the
 * deadline is "ajsb", and queries tcvat_nsrxx for declarations of type xfs and xfsjypf in each
 * window. getDataMap reduces each set of declarations to sfl, jnse and jmse. Current figures are
 * written to labels directly, and the preceding figures only feed the growth labels.
 */
package kd.taxc.tcct.formplugin.apphome;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.number.DataFormatUtils;

/**
 * <p>
 * 消费税概览
 * </p>
 */
public class OverviewCardPlugin extends AbstractFormPlugin {

    /**
     * Resolved once and then reused, so every read in afterCreateNewData goes to the same parent
     * cache.
     */
    private IPageCache parentPageCache;

    /**
     * Needs the card to have a parent view, because the cache is looked up through getParentView
     * on first use.
     */
    private IPageCache getParentPageCache() {
        if (parentPageCache == null) {
            parentPageCache = this.getView().getParentView().getService(IPageCache.class);
        }
        return parentPageCache;
    }

    // 销售额取数行次
    private static ArrayList<String> tax3col = Lists.newArrayList("1", "2", "3", "4");
    //除以10000换算为万
    private static BigDecimal wDecimal = new BigDecimal(10000);

    @Override
    public void afterCreateNewData(EventObject e) {

        // Must hold a numeric org id, since it is later parsed with Long.parseLong for the org
        // filter.
        String orgid = getParentPageCache().get("org");
        String period = getParentPageCache().get("period_" + orgid);
        // Only the presence of the cached period is checked; the windows below are computed from
        // the current date, not from this value.
        if (period == null) {
            return;
        }
        String deadline = getParentPageCache().get("deadline_" + orgid);
        // Monthly default is the previous calendar month, so a run in month 3 gives the whole of
        // month 2 as the current window.
        Date perioddate = DateUtils.addMonth(new Date(), -1);
        Date startdate = DateUtils.getFirstDateOfMonth(perioddate);
        Date enddate = DateUtils.getLastDateOfMonth(perioddate);
        //本期征期FILTER
        List<QFilter> dqFilters = new ArrayList<>(8);
        //上期征期FILTER
        List<QFilter> sqFilters = new ArrayList<>(8);
        Date sqStartDate;
        Date sqEndDate;
        //按季申报
        if ("ajsb".equals(deadline)) {
            // Goes back three months and takes that quarter, so a run in month 5 lands in month 2
            // and uses the quarter of months 1 to 3; the preceding window is months 10 to 12 of
            // the prior year.
            perioddate = DateUtils.addMonth(new Date(), -3);
            startdate = DateUtils.getFirstDateOfSeason(perioddate);
            enddate = DateUtils.getLastDateOfSeason(perioddate);
            sqStartDate = DateUtils.addMonth(startdate, -3);
            sqEndDate = DateUtils.getLastDateOfMonth(DateUtils.addMonth(enddate, -3));
            dqFilters.add(new QFilter("taxlimit", "=", "season"));
            sqFilters.add(new QFilter("taxlimit", "=", "season"));
            //按月申报
        } else {
            // The end is shifted back a month and then pushed to that month's last day, because
            // the shift alone can stop short: a 28-day month end minus one month is the 28th,
            // which becomes the 31st.
            sqStartDate = DateUtils.addMonth(startdate, -1);
            sqEndDate = DateUtils.getLastDateOfMonth(DateUtils.addMonth(enddate, -1));
            dqFilters.add(new QFilter("taxlimit", "=", "month"));
            sqFilters.add(new QFilter("taxlimit", "=", "month"));
        }
        // Declarations match only if their whole tax period lies inside the window.
        QFilter skssqq = new QFilter("skssqq", ">=", startdate);
        QFilter skssqz = new QFilter("skssqz", "<=", enddate);
        dqFilters.add(skssqq);
        dqFilters.add(skssqz);
        // The same org and type filters are shared by the current and the preceding query.
        QFilter orgFilter = new QFilter("org", "=", Long.parseLong(orgid));
        QFilter xfsFilter = new QFilter("type", "in", new String[]{"xfs", "xfsjypf"});
        dqFilters.add(orgFilter);
        dqFilters.add(xfsFilter);
        DynamicObjectCollection dqnsrxx = QueryServiceHelper.query("tcvat_nsrxx", "id,type,org,skssqq,skssqz,taxlimit", dqFilters.toArray(new QFilter[dqFilters.size()]));
        sqFilters.add(new QFilter("skssqq", ">=", sqStartDate));
        sqFilters.add(new QFilter("skssqz", "<=", sqEndDate));
        sqFilters.add(orgFilter);
        sqFilters.add(xfsFilter);
        BigDecimal hundred = new BigDecimal(100);
        DynamicObjectCollection sqnsrxx = QueryServiceHelper.query("tcvat_nsrxx", "id,type,org,skssqq,skssqz,taxlimit", sqFilters.toArray(new QFilter[sqFilters.size()]));

        // These start at zero so that, with no current declarations, growth is still computed
        // against the preceding values; for example, a preceding jnse of 500 then shows -100.00%.
        BigDecimal dqsfl = BigDecimal.ZERO.setScale(2, BigDecimal.ROUND_HALF_UP);
        BigDecimal jnse = BigDecimal.ZERO.setScale(2, BigDecimal.ROUND_HALF_UP);
        BigDecimal jmse = BigDecimal.ZERO.setScale(2, BigDecimal.ROUND_HALF_UP);
        if (EmptyCheckUtils.isNotEmpty(dqnsrxx)) {
            HashMap<String, BigDecimal> dataMap = getDataMap(dqnsrxx);
            // The rate is a fraction, so 0.0512 is shown as 5.12%.
            dqsfl = dataMap.get("sfl");
            Label sfl = getControl("sfl");
            //本期加权平均实际税负
            sfl.setText(dqsfl.multiply(hundred).setScale(2, BigDecimal.ROUND_HALF_UP) + "%");

            jnse = dataMap.get("jnse");
            // Amounts are shown in units of ten thousand with two decimals, so 123456.7 becomes
            // 12.35 before formatMicrometer.
            BigDecimal jnse1 = jnse.divide(wDecimal, 2, BigDecimal.ROUND_HALF_UP);
            Label depre_amount11 = getControl("depre_amount11");
            depre_amount11.setText(DataFormatUtils.formatMicrometer(jnse1.toString()));
            // 减免税额
            jmse = dataMap.get("jmse");
            BigDecimal jmse1 = jmse.divide(wDecimal, 2, BigDecimal.ROUND_HALF_UP);
            Label depre_amount111 = getControl("depre_amount111");
            depre_amount111.setText(DataFormatUtils.formatMicrometer(jmse1.toString()));
        }

        if (EmptyCheckUtils.isNotEmpty(sqnsrxx)) {
            HashMap<String, BigDecimal> dataMap = getDataMap(sqnsrxx);
            BigDecimal sqsfl = dataMap.get("sfl");
            String prefixMsg = ResManager.loadKDString("同比增长：", "OverviewCardPlugin_0", "taxc-tcct-formplugin", new Object[0]);
            // A zero preceding rate skips the label to avoid division by zero. The 4 in divide is
            // ROUND_HALF_UP, not a scale, and the result keeps the difference's scale of 4. For
            // example, 0.0600 against 0.0500 gives 0.2000, shown as 20.00%.
            if (sqsfl.compareTo(BigDecimal.ZERO) != 0) {
                //同比增长＝（本期－上期）/上期
                BigDecimal tbzz = dqsfl.subtract(sqsfl).divide(sqsfl, 4).multiply(hundred);
                Label all_desc1 = getControl("all_desc1");
                all_desc1.setText(prefixMsg + tbzz.setScale(2, BigDecimal.ROUND_HALF_UP) + "%");
            }
            BigDecimal sqjnse = dataMap.get("jnse");
            // Same growth formula for tax payable; it is skipped when the preceding amount is
            // zero.
            if (sqjnse.compareTo(BigDecimal.ZERO) != 0) {
                BigDecimal growth = jnse.subtract(sqjnse).divide(sqjnse, 4).multiply(hundred);
                Label depre_desc1 = getControl("depre_desc1");
                depre_desc1.setText(prefixMsg + growth.setScale(2, BigDecimal.ROUND_HALF_UP) + "%");
            }

            BigDecimal sqjmse = dataMap.get("jmse");
            // Same growth formula for relief; jmse stays zero when there was no current data.
            if (sqjmse.compareTo(BigDecimal.ZERO) != 0) {
                BigDecimal growth = jmse.subtract(sqjmse).divide(sqjmse, 4).multiply(hundred);
                Label depre_desc11 = getControl("depre_desc11");
                depre_desc11.setText(prefixMsg + growth.setScale(2, BigDecimal.ROUND_HALF_UP) + "%");
            }
        }
    }

    /**
     * Takes the first xfs and the first xfsjypf declaration in the collection. For xfs it sums,
     * from tcct_xfs_ylysxfp, ynse of row 12 as tax, xse of rows 1 to 4 as sales and ynse of row 8
     * as relief. For xfsjypf it adds, from tcct_xfs_jypfhjxfs, ynse of row 6 and xse of row 2. The
     * rate is total tax over total sales.
     */
    private HashMap<String, BigDecimal> getDataMap(DynamicObjectCollection nsrxx) {
        HashMap<String, BigDecimal> dataMap = new HashMap<String, BigDecimal>(8);
        // If a window holds several declarations of one type, only the first of each type counts.
        Optional<DynamicObject> xfstype = nsrxx.stream().filter(item -> "xfs".equals(item.getString("type"))).findFirst();
        Optional<DynamicObject> jypftype = nsrxx.stream().filter(item -> "xfsjypf".equals(item.getString("type"))).findFirst();

        BigDecimal jnse1 = BigDecimal.ZERO;
        BigDecimal xse1 = BigDecimal.ZERO;
        BigDecimal jnse2 = BigDecimal.ZERO;
        BigDecimal xse2 = BigDecimal.ZERO;
        BigDecimal sfl = BigDecimal.ZERO;
        BigDecimal jmse = BigDecimal.ZERO;
        //有消费税申报数据，获取税负率和金额
        if (xfstype.isPresent()) {
            QFilter sbbidFilter = new QFilter("sbbid", "=", xfstype.get().getString("id"));
            // Row 12 gives tax and row 8 gives relief, while rows 1 to 4 match tax3col for sales.
            QFilter qFilter = new QFilter("ewblxh", "in", new String[]{"12", "8", "1", "2", "3", "4"});
            DynamicObjectCollection query = QueryServiceHelper.query("tcct_xfs_ylysxfp", "ynse,xse,ewblxh", new QFilter[]{sbbidFilter, qFilter});
            //计算消费税税额
            //计算消费销售额
            if (EmptyCheckUtils.isNotEmpty(query)) {
                //计算应纳税
                jnse1 = query.stream().filter(item -> "12".equals(item.getString("ewblxh"))).map(row -> row.getBigDecimal("ynse")).reduce(BigDecimal.ZERO, BigDecimal::add);
                //计算消费销售额
                xse1 = query.stream().filter(item -> tax3col.contains(item.getString("ewblxh"))).map(row -> row.getBigDecimal("xse")).reduce(BigDecimal.ZERO, BigDecimal::add);
                //计算减免税额金额
                jmse = query.stream().filter(item -> "8".equals(item.getString("ewblxh"))).map(row -> row.getBigDecimal("ynse")).reduce(BigDecimal.ZERO, BigDecimal::add);
            }
        }
        //有消费金银饰品申报数据。计算税负率和额
        if (jypftype.isPresent()) {
            QFilter sbbidFilter = new QFilter("sbbid", "=", jypftype.get().getString("id"));
            QFilter qFilter = new QFilter("ewblxh", "in", new String[]{"6", "2"});
            DynamicObjectCollection query = QueryServiceHelper.query("tcct_xfs_jypfhjxfs", "ynse,xse,ewblxh", new QFilter[]{sbbidFilter, qFilter});
            //计算消费税税额
            //计算消费销售额
            if (EmptyCheckUtils.isNotEmpty(query)) {
                jnse2 = query.stream().filter(item -> "6".equals(item.getString("ewblxh"))).map(row -> row.getBigDecimal("ynse")).reduce(BigDecimal.ZERO, BigDecimal::add);
                xse2 = query.stream().filter(item -> "2".equals(item.getString("ewblxh"))).map(row -> row.getBigDecimal("xse")).reduce(BigDecimal.ZERO, BigDecimal::add);
            }
        }
        BigDecimal taxA = jnse1.add(jnse2);
        BigDecimal taxB = xse1.add(xse2);
        //计算税负率
        if (taxB.compareTo(BigDecimal.ZERO) != 0) {
            // Rounds half up at taxA's own scale, so 600.00 over 10000.00 gives 0.06, which is
            // widened to 0.0600 below.
            sfl = taxA.divide(taxB, 4);
        }

        // Every value is stored at scale 4; sfl stays zero when total sales are zero.
        dataMap.put("sfl", sfl.setScale(4, BigDecimal.ROUND_HALF_UP));
        dataMap.put("jnse", jnse1.add(jnse2).setScale(4, BigDecimal.ROUND_HALF_UP));
        dataMap.put("jmse", jmse.setScale(4, BigDecimal.ROUND_HALF_UP));
        return dataMap;
    }
}
