/*
 * Drives the declaration page through scripted commands on a `Scripts` runner and checks the
 * printed transcript and the stored records. The `pastLicence` helper replays what the link path
 * would have cached before the licence refusal, then moves the start date away and back so that a
 * period change fires. The tests use that helper to reach the report, toolbar and callback
 * behaviour. Several tests first write records with `SaveServiceHelper`; the script commands that
 * follow then read those records.
 */
package kd.taxc.tcct.formplugin.declare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcct.support.Scripts;

public class NewTcctDeclarationPluginTest {

    /**
     * Opening command without its declaretype value; callers append the type so one link serves
     * both xfs and xfsjypf.
     */
    private static final String LINK = "open tcct_declare_page orgid=1001 skssqq=2026-11-01 skssqz=2026-11-30 declaretype=";

    /** Opens by link, then puts into the page cache what the link path cached before the refusal. */
    private static String pastLicence(Scripts s, String declareType) {
        return s.play(LINK + declareType, "cache orgid 1001", "cache skssqq 2026-11-01", "cache skssqz 2026-11-30",
                "set skssqq 2026-10-01", "set skssqq 2026-11-01");
    }

    @Test
    public void theLicenceCheckRefusesTheOrgOnEveryOpening() {
        Scripts s = new Scripts();
        // A bare open carries no parameters, so the fields fall back to org null and the previous
        // month as returned by `Scripts.lastMonth`.
        String out = s.play("open tcct_declare_page", "print");
        assertTrue(out, out.contains("error: 许可校验未通过"));
        assertTrue(out, out.contains("fields: org=null  skssqq=" + Scripts.lastMonth()[0] + "  skssqz=" + Scripts.lastMonth()[1]));
        // The link path still caches its parameters despite the licence refusal; `item tofjsf` is
        // then refused for want of an org, and no form is shown.
        out = s.play(LINK + "xfs", "cache", "item tofjsf");
        assertTrue(out, out.contains("error: 许可校验未通过"));
        assertTrue(out, out.contains("cache declaretype = xfs"));
        assertTrue(out, out.contains("cache skssqq = 2026-11-01"));
        assertTrue(out, out.contains("error: 请先选择组织"));
        assertFalse(out, out.contains("shows form"));
        // The noorg data set has no usable tax org, which gives a different refusal from the
        // licence one.
        out = new Scripts(Scripts.read("stubs/runner/noorg-data.json")).play("open tcct_declare_page");
        assertTrue(out, out.contains("error: 当前没有可用的税务组织，请前往基础资料进行配置或联系管理员！"));
    }

    @Test
    public void pastTheLicenceAPeriodChangeLoadsTheReportAndItemsAct() {
        Scripts s = new Scripts();
        // After the period change the report opens read-only with the linked org and dates; `item
        // edit` then leaves edit, submit and autotax hidden.
        String out = pastLicence(s, "xfs") + s.play("item tofjsf", "item edit", "print");
        assertTrue(out, out.contains("shows form tcct_declare_sbb (InContainer) {operation=read, orgid=1001, skssqq=2026-11-01, skssqz=2026-11-30, templatetype=xfs}"));
        assertTrue(out, out.contains("combo declaretype: xfs 烟类消费税; xfsjypf 卷烟批发消费税;"));
        assertTrue(out, out.contains("shows form tcvat_declare_edit (MainNewTabPage) {orgid=1001, refresh=true, skssqq=2026-11-01, skssqz=2026-11-30, type=fjsf}"));
        assertTrue(out, out.contains("hidden: [edit, submit, autotax]"));
    }

    @Test
    public void anOrgChangeIsCheckedAndAStoredDeclarationInStatusCHidesEditAndSubmit() {
        Scripts s = new Scripts();
        pastLicence(s, "xfs");
        // Org 1002 fails the check, so the cached org is cleared and the later period change shows
        // nothing.
        String out = s.play("set org 1002", "set skssqq 2026-10-01", "cache");
        assertTrue(out, out.contains("组织1002不能使用tcct"));
        assertFalse(out, out.contains("shows form"));
        assertTrue(out, out.contains("cache orgid = null"));
        // Record 801 is the stored declaration for the linked period; in status C the refresh
        // hides edit, submit, save and cancel.
        DynamicObject declaration = BusinessDataServiceHelper.loadSingle(801L, "tcvat_nsrxx");
        declaration.set("billstatus", "C");
        SaveServiceHelper.save(new DynamicObject[]{declaration});
        out = s.play("cache orgid 1001", "set skssqq 2026-11-01", "item refresh", "print");
        assertTrue(out, out.contains("hidden: [edit, submit, save, cancel]"));
    }

    @Test
    public void recalcBuildsTheReductionScheduleGroupedByItemAndType() {
        Scripts s = new Scripts();
        // Four draft reductions over three tax items: item 1 twice, items 3 and 4 once each, all
        // under deduction type 21.
        reduct(1L, "1000.004", "1.5");
        reduct(1L, "2000", "2.2");
        reduct(4L, "500", "1");
        reduct(3L, "100", "0");
        pastLicence(s, "xfs");
        // The recalc asks for confirmation first; only `confirm yes` rebuilds the schedule and
        // refreshes the report.
        String out = s.play("item recalc", "confirm yes");
        assertTrue(out, out.contains("refresh=true"));
        DynamicObject[] rows = BusinessDataServiceHelper.load("tcct_taxreduce_sbb", "id", null, "ewbhxh asc");
        // Item 1's two rows collapse into one, so four inputs give three rows.
        assertEquals(3, rows.length);
        // Cut tobacco is taxed by value alone: its blank quota rate counts as zero.
        DynamicObject cutTobacco = Arrays.stream(rows).filter(r -> r.getLong("taxitem.id") == 3L).findFirst().get();
        assertEquals(new BigDecimal("0.3"), cutTobacco.getBigDecimal("cjdl"));
        assertEquals(BigDecimal.ZERO, cutTobacco.getBigDecimal("clde"));
        DynamicObject cigarette = Arrays.stream(rows).filter(r -> r.getLong("taxitem.id") == 1L).findFirst().get();
        // Item 1 amounts add to 1000.004 + 2000 = 3000.004, which is stored at two decimals as
        // 3000.00.
        assertEquals(new BigDecimal("3000.00"), cigarette.getBigDecimal("reductamount"));
        // Counts 1.5 + 2.2 = 3.7; read back through `getLong` this gives 3.
        assertEquals(3L, cigarette.getLong("reductcount"));
        assertEquals(new BigDecimal("0.56"), cigarette.getBigDecimal("cjdl"));
        assertEquals("其他减免", cigarette.getString("deductionname"));
        // Rows come back sorted by ewbhxh, and that field numbers them 1 to 3.
        assertEquals("1", rows[0].getString("ewbhxh"));
        assertEquals("3", rows[2].getString("ewbhxh"));
    }

    /**
     * Stores one draft reduction summary for org 1001, type xfs and the November period; `amount`
     * and `count` are parsed as decimals, so they keep the scale they are written with.
     */
    private static void reduct(long taxitem, String amount, String count) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject("tcct_draft_reduct_summary");
        o.set("orgid", 1001L);
        o.set("skssqq", DateUtils.stringToDate("2026-11-01"));
        o.set("skssqz", DateUtils.stringToDate("2026-11-30"));
        o.set("declaretype", "xfs");
        o.set("taxitem", BusinessDataServiceHelper.loadSingle(taxitem, "tctb_taxitem"));
        o.set("deductiontype", BusinessDataServiceHelper.loadSingle(21L, "tctb_deductiontype"));
        o.set("reductamount", new BigDecimal(amount));
        o.set("reductcount", new BigDecimal(count));
        o.set("reducttaxcount", BigDecimal.ONE);
        SaveServiceHelper.save(new DynamicObject[]{o});
    }

    @Test
    public void theClientCallbackTotalsTheScheduleRowsOfTheDeclareType() {
        Scripts s = new Scripts();
        pastLicence(s, "xfs");
        String out = s.play("callback calStaticData", "print");
        // The xfs totals match the draft summary: 67380 - 25200 - 1680 = 40500.
        assertTrue(out, out.contains("bqybse=40500.00  bqynse=67380.00  bqzykcse=25200.00  bqsjjmse=1680.00  bqyyjse=0"));
        s = new Scripts();
        // A hand-built xfsjypf declaration, id 830, with four schedule rows linked to it through
        // sbbid.
        DynamicObject nsrxx = BusinessDataServiceHelper.newDynamicObject("tcvat_nsrxx");
        nsrxx.set("id", 830L);
        nsrxx.set("type", "xfsjypf");
        nsrxx.set("org", 1001L);
        nsrxx.set("skssqq", DateUtils.stringToDate("2026-11-01"));
        nsrxx.set("skssqz", DateUtils.stringToDate("2026-11-30"));
        SaveServiceHelper.save(new DynamicObject[]{nsrxx, row("6", "11"), row("2", "22"), row("5", "5"), row("7", "99")});
        // The page is first switched to xfsjypf and then taken past the licence check with that
        // type, so the callback totals the xfsjypf schedule.
        s.play("open tcct_declare_page", "set declaretype xfsjypf");
        pastLicence(s, "xfsjypf");
        out = s.play("callback calStaticData", "print");
        // Row 6 feeds bqybse, row 2 feeds bqynse and row 5 feeds bqyyjse; row 7's 99 appears in no
        // total.
        assertTrue(out, out.contains("bqybse=11  bqynse=22  bqzykcse=0  bqsjjmse=0  bqyyjse=5"));
    }

    /**
     * Builds an xfsjypf schedule row that belongs to declaration 830; `ewblxh` picks which total
     * it feeds.
     */
    private static DynamicObject row(String ewblxh, String ynse) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject("tcct_xfs_jypfhjxfs");
        o.set("sbbid", 830L);
        o.set("ewblxh", ewblxh);
        o.set("ynse", new BigDecimal(ynse));
        return o;
    }

    @Test
    public void theListShowsGeneratedDeclarationsAndOpensOneAsXfsjfj() {
        Scripts s = new Scripts();
        // Generating with a date in December yields a declaration for the November period, and its
        // bill number carries the type, org and period bounds.
        String out = s.play("call generate 1001 2026-12-15 xfsjfj", "open tcct_declare_list", "print", "link entryentity billno 0");
        assertTrue(out, out.contains("billno=XFSJFJ-T1001-20261101-20261130  org=1001(华东卷烟厂)  skssqq=2026-11-01  skssqz=2026-11-30  templatetype=xfsjfj"));
        assertTrue(out, out.contains("templatetype=xfsjfj, type=xfsjfj}"));
    }
}
