/*
 * Drives the tax app home page and its overview card through Scripts and checks cached keys,
 * printed fields and labels. Some tests change stub data first, a calendar year, extra divisions
 * and a taxpayer, or saved declarations. The expected period or percentages are then derived from
 * the current date or from the saved figures.
 */
package kd.taxc.tcct.formplugin.apphome;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Date;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcct.support.Scripts;

public class TcctBizAppHomePluginTest {

    @Test
    public void theHomePageRefusesItsOrgsAndReloadsItsCards() {
        // Each test starts a fresh Scripts over the default sample data.
        Scripts s = new Scripts();
        String out = s.play("open tcct_apphome", "print", "cache", "child tcct_overview_card", "print", "parent",
                "set org 1002", "event refreshFromGridContainer");
        // Without a licence both orgs are refused, the org field stays empty, the org list is
        // cached but no org is, and the card shows no rate label.
        assertTrue(out, out.contains("error: 许可校验未通过：本环境没有许可服务，组织1001不能使用tcct。"));
        assertTrue(out, out.contains("fields: org=null"));
        assertTrue(out, out.contains("cache orgList = [{\"id\":1001,\"number\":\"T1001\",\"name\":\"华东卷烟厂\"}"));
        assertFalse(out, out.contains("cache org ="));
        assertFalse(out, out.contains("label sfl"));
        assertTrue(out, out.contains("组织1002不能使用tcct"));
        // The refresh event only forwards a trigger to the grid container on the client.
        assertTrue(out, out.contains("> event refreshFromGridContainer\n  [tcct_apphome] client gridcontainerap.trigger"));
    }

    @Test
    public void pastTheLicenceTheCacheFollowsTheTaxCalendar() {
        Scripts s = new Scripts();
        // Calendar 961's year is set to the current year so its rows apply to the period now being
        // computed.
        DynamicObject calendar = BusinessDataServiceHelper.loadSingle(961L, "tpo_tax_calendar");
        calendar.set("year", String.valueOf(DateUtils.getYearOfDate(new Date())));
        SaveServiceHelper.save(new DynamicObject[]{calendar});
        // Org 1001 is put into the cache first, so the page shows it even though 1002 is set
        // afterwards.
        String out = s.play("open tcct_apphome", "cache org 1001", "set org 1002", "print", "cache");
        assertTrue(out, out.contains("fields: org=1001(华东卷烟厂)"));
        assertTrue(out, out.contains("cache deadline_1001 = aysb"));
        // The calendar's deadline of this month: this month once it has passed, else last month.
        Date now = new Date();
        Date deadline = DateUtils.stringToDate(DateUtils.getYearOfDate(now) + "年" + DateUtils.getMonthOfDate(now) + "月15日",
                DateUtils.YYYYMMDD_CHINESE);
        // formatMonth gives this month in yyyy-MM form, the same form used for the previous month.
        String period = now.after(deadline) ? DateUtils.formatMonth(now) : DateUtils.getLastMonthFirstDateStr("yyyy-MM");
        assertTrue(out, out.contains("cache period_1001 = " + period));
    }

    @Test
    public void aPlannedCityFollowsItsCityRowOfTheCalendar() {
        Date now = new Date();
        int month = DateUtils.getMonthOfDate(now);
        // The calendar column is the lowercase English month name, so month 3 reads the march
        // column.
        String column = new java.text.DateFormatSymbols(java.util.Locale.ENGLISH).getMonths()[month - 1].toLowerCase();
        JSONObject data = JSON.parseObject(Scripts.sampleData(), Feature.OrderedField);
        // A province, a city under it and a district under the city are added, linked by parent
        // ids with levels 1, 2 and 3.
        data.getJSONArray("bd_admindivision").addAll(JSON.parseArray("[{\"id\": 350000, \"basedatafield\": 1},"
                + "{\"id\": 350200, \"parent\": 350000, \"basedatafield\": 2}, {\"id\": 350203, \"parent\": 350200, \"basedatafield\": 3}]"));
        // Org 1003's taxpayer is registered in the district with a monthly deadline for xfs.
        data.getJSONArray("tctb_taxpayer").add(JSON.parse("{\"id\": 503, \"org\": {\"$ref\": \"bos_org\", \"id\": 1003},"
                + "\"registeraddress\": {\"$ref\": \"bd_admindivision\", \"id\": 350203},"
                + "\"categoryentryentity\": [{\"taxtype\": \"xfs\", \"deadline\": \"aysb\", \"enable\": true}]}"));
        // The province's day is the month's last, not yet passed; the city's, the first, has.
        String lastDay = DateUtils.format(DateUtils.getLastDateOfMonth(now), "d");
        data.getJSONArray("tpo_tax_calendar").add(JSON.parse("{\"id\": 962, \"year\": \"" + DateUtils.getYearOfDate(now) + "\", \"entryentity\": ["
                + "{\"provinces\": 350000, \"taxtype\": \"1\", \"methods\": \"2\", \"" + column + "\": \"" + month + "月" + lastDay + "日\"},"
                + "{\"provinces\": 350000, \"city\": 350200, \"taxtype\": \"1\", \"methods\": \"2\", \"" + column + "\": \"" + month + "月1日\"}]}"));
        // The expected period is this month, which matches the city row's passed deadline rather
        // than the province row's.
        String out = new Scripts(data.toJSONString()).play("open tcct_apphome", "cache org 1003", "set org 1002", "cache");
        assertTrue(out, out.contains("cache period_1003 = " + DateUtils.formatMonth(now)));
    }

    @Test
    public void theOverviewCardShowsBurdenTaxReliefAndGrowthOfLastMonth() {
        Scripts s = new Scripts();
        // The first day of last month; the second declaration falls one month earlier.
        Date month = DateUtils.getFirstDateOfMonth(DateUtils.addMonth(new Date(), -1));
        // Last month has sales 120000, tax 40500 and relief 1680; the month before has 100000,
        // 30000 and 1200.
        declaration(900L, 1001L, month, "month", "120000", "40500", "1680");
        declaration(901L, 1001L, DateUtils.addMonth(month, -1), "month", "100000", "30000", "1200");
        String out = s.play("open tcct_apphome", "cache org 1001", "set org 1002", "child tcct_overview_card", "print");
        // 40500 / 120000 at the tax's scale is 0.34; last time 0.30.
        assertTrue(out, out.contains("label sfl: 34.00%"));
        // 40500 divided by 10000 gives 4.05, and 1680 divided by 10000 gives 0.168, shown as 0.17.
        assertTrue(out, out.contains("label depre_amount11: 4.05"));
        assertTrue(out, out.contains("label depre_amount111: 0.17"));
        // Growth of the rate from 0.30 to 0.34 gives 0.04 / 0.30 = 13.33%; tax from 30000 to 40500
        // gives 35.00%; relief from 1200 to 1680 gives 40.00%.
        assertTrue(out, out.contains("label all_desc1: 同比增长：13.33%"));
        assertTrue(out, out.contains("label depre_desc1: 同比增长：35.00%"));
        assertTrue(out, out.contains("label depre_desc11: 同比增长：40.00%"));
    }

    @Test
    public void quarterlyFilingComparesTheLastQuarterWithTheOneBefore() {
        Scripts s = new Scripts();
        Date quarter = DateUtils.getFirstDateOfSeason(DateUtils.addMonth(new Date(), -3));
        declaration(902L, 1002L, quarter, "season", "200000", "22000.00", "0");
        declaration(903L, 1002L, DateUtils.addMonth(quarter, -3), "season", "100000", "10000.00", "0");
        // A monthly declaration for last month is saved too; with the quarterly deadline only the
        // two quarters are compared.
        declaration(904L, 1002L, DateUtils.getFirstDateOfMonth(DateUtils.addMonth(new Date(), -1)), "month", "1", "1", "0");
        // The cached period and deadline are overridden to quarterly filing and the grid is
        // refreshed before the card is read.
        String out = s.play("open tcct_apphome", "cache org 1002", "cache period_1002 any", "cache deadline_1002 ajsb",
                "event refreshFromGridContainer", "child tcct_overview_card", "print");
        // 22000 / 200000 gives 11.00%; 22000 / 10000 gives 2.20; the rate grows from 0.10 to 0.11,
        // 10.00%, and tax from 10000 to 22000, 120.00%.
        assertTrue(out, out.contains("label sfl: 11.00%"));
        assertTrue(out, out.contains("label depre_amount11: 2.20"));
        assertTrue(out, out.contains("label all_desc1: 同比增长：10.00%"));
        assertTrue(out, out.contains("label depre_desc1: 同比增长：120.00%"));
    }

    /**
     * Saves a declaration header and three rows under its id: row 1 carries sales, row 12 tax and
     * row 8 relief. The period ends with the quarter for season and with the month otherwise.
     */
    private static void declaration(long id, long org, Date start, String taxlimit, String xse, String ynse, String jmse) {
        DynamicObject nsrxx = BusinessDataServiceHelper.newDynamicObject("tcvat_nsrxx");
        nsrxx.set("id", id);
        nsrxx.set("type", "xfs");
        nsrxx.set("org", org);
        nsrxx.set("taxlimit", taxlimit);
        nsrxx.set("skssqq", start);
        nsrxx.set("skssqz", "season".equals(taxlimit) ? DateUtils.getLastDateOfSeason(start) : DateUtils.getLastDateOfMonth(start));
        SaveServiceHelper.save(new DynamicObject[]{nsrxx, row(id, "1", xse, "0"), row(id, "12", "0", ynse), row(id, "8", "0", jmse)});
    }

    /**
     * Builds one row of the declaration table with its declaration id, row number, sales and tax
     * amounts.
     */
    private static DynamicObject row(long sbbid, String ewblxh, String xse, String ynse) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("tcct_xfs_ylysxfp");
        row.set("sbbid", sbbid);
        row.set("ewblxh", ewblxh);
        row.set("xse", new BigDecimal(xse));
        row.set("ynse", new BigDecimal(ynse));
        return row;
    }
}
