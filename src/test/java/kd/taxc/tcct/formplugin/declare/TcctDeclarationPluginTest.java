/*
 * Covers the stepped declaration page and its declaration editor. A period change runs step one,
 * which drafts the rules into summaries and fills the cigarette account. `click next` moves to the
 * report; the steps label reads step n of 2 with a status. The tests check the stored status rows,
 * the account balances and rollback on failure. A final test covers the editor's licence, template
 * and lock handling.
 */
package kd.taxc.tcct.formplugin.declare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcct.support.Scripts;

public class TcctDeclarationPluginTest {

    @Test
    public void typeAndOrgAreRefusedButAPeriodChangeRunsStepOneThenNext() {
        Scripts s = new Scripts();
        // The licence is refused, yet the type and org changes are still cached; the org stays
        // 1001 even after `set org null`.
        String out = s.play("open tcct_declaration", "print", "set declaretype xfsjypf", "set org null", "cache");
        assertTrue(out, out.contains("error: 许可校验未通过"));
        assertTrue(out, out.contains("label steps: 第0步/共2步，状态0"));
        assertTrue(out, out.contains("cache declaretype = xfsjypf"));
        assertTrue(out, out.contains("cache orgid = 1001"));
        // The October period runs first, so November's account can open from October's closing
        // figures before `click next`.
        out = s.play("set declaretype xfs", "set enddate 2026-10-31", "set startdate 2026-10-01", "store tcct_declare_status",
                "store tcct_cigaret_account", "set startdate 2026-11-01", "set enddate 2026-11-30", "store tcct_cigaret_account",
                "click next", "print", "item tofjsf");
        // Step one shows the draft editor for the period just set, the October period at that
        // point.
        assertTrue(out, out.contains("shows form tcct_draft_edit (InContainer) {declaretype=xfs, orgid=1001, skssqq=2026-10-01, skssqz=2026-10-31, templatetype=xfs}"));
        assertTrue(out, out.contains("orgid=1001 status=1 startdate=2026-10-01 enddate=2026-10-31 declaretype=xfs"));
        // October from nothing, November opening from October's closing.
        assertTrue(out, out.contains("period=2026-10-01 bqgjje=50000.00 bqshje=0 qmje=20000.00 qcje=0 bqkcje=30000.00"));
        // This is the first November store, taken before `click next`; the row ends at qmje
        // because qcje and bqkcje are not yet filled.
        assertTrue(out, out.contains("period=2026-11-01 bqgjje=30000.00 bqshje=5000.00 qmje=10000.00\n"));
        assertTrue(out, out.contains("period=2026-11-01 bqgjje=30000.00 bqshje=5000.00 qmje=10000.00 qcje=20000.00 bqkcje=45000.00"));
        assertTrue(out, out.contains("shows form tcct_declare_sbb (InContainer) {ParentCache=true, declaretype=xfs, orgid=1001, refresh=true, skssqq=2026-11-01, skssqz=2026-11-30, templatetype=xfs}"));
        assertTrue(out, out.contains("label steps: 第2步/共2步，状态1"));
        // Step two leaves exactly one reduction schedule row.
        assertEquals(1, BusinessDataServiceHelper.load("tcct_taxreduce_sbb", "id", null).length);
        assertTrue(out, out.contains("shows form tcvat_declare_edit (MainNewTabPage) {orgid=1001, refresh=true, skssqq=2026-11-01, skssqz=2026-11-30, type=fjsf}"));
    }

    @Test
    public void aFailingEngineRollsTheStepTransactionBack() {
        Scripts s = new Scripts();
        DynamicObject broken = BusinessDataServiceHelper.loadSingle(601L, "tcct_rule_default");
        // Blanking the first rule row's amount field makes the engine throw at once, during step
        // one.
        broken.getDynamicObjectCollection("entryentity").get(0).set("amountfield", null);
        SaveServiceHelper.save(new DynamicObject[]{broken});
        String out = s.play("open tcct_declaration", "set declaretype xfs", "set enddate 2026-10-31", "set startdate 2026-10-01");
        assertTrue(out, out.contains("error: Cannot invoke"));
        DynamicObject[] status = BusinessDataServiceHelper.load("tcct_declare_status", "id", null);
        // The step leaves just one status row, still at 0; account 921 keeps a null bqkcje and no
        // deduct summaries exist, so all of the step's writes were undone.
        assertEquals(out, 1, status.length);
        assertEquals("0", status[0].getString("status"));
        assertEquals(null, BusinessDataServiceHelper.loadSingle(921L, "tcct_cigaret_account").get("bqkcje"));
        assertEquals(0, BusinessDataServiceHelper.load("tcct_draft_deduct_summary", "id", null).length);
    }

    @Test
    public void aWholesalersStepOneDraftsItsWholesaleRules() {
        Scripts s = new Scripts();
        // Org 1002 with type xfsjypf drafts only its wholesale rule; 11% of 7777 plus 0.005 x 2
        // gives 855.48.
        String out = s.play("open tcct_declaration orgid=1002 templatetype=xfsjypf", "set startdate 2026-10-01",
                "set enddate 2026-12-31", "child tcct_draft_edit", "print", "child tcct_draft_tabs", "print");
        assertTrue(out, out.contains("shows form tcct_draft_edit (InContainer) {declaretype=xfsjypf, orgid=1002"));
        assertTrue(out, out.contains("declaretype=xfsjypf  draftnumber=XFSJYPFDG"));
        assertTrue(out, out.contains("[0] taxitem=4(卷烟批发)  ynse=855.48"));
        assertTrue(out, out.contains("businessname=卷烟批发销售  taxitem=4(卷烟批发)"));
        // Every stored income summary carries the wholesale type, so no xfs summary was drafted.
        for (DynamicObject summary : BusinessDataServiceHelper.load("tcct_draft_income_summary", "id", null)) {
            assertEquals("xfsjypf", summary.getString("declaretype"));
        }
    }

    @Test
    public void recalcRebuildsStepOneUnlessTheDraftIsSubmittedAndRefreshShowsIt() {
        Scripts s = new Scripts();
        // An enddate earlier than the start is set before the real period, so only the last two
        // settings define the period that runs.
        s.play("open tcct_declaration", "set declaretype xfs", "set enddate 2000-01-31", "set startdate 2026-11-01", "set enddate 2026-11-30");
        DynamicObject invoice = BusinessDataServiceHelper.loadSingle(901L, "tcct_sale_invoice");
        invoice.set("amount", new BigDecimal("200000.00"));
        SaveServiceHelper.save(new DynamicObject[]{invoice});
        // Cancelling the recalc keeps the figures from before the invoice change.
        String out = s.play("item recalc", "confirm cancel", "child tcct_draft_edit", "print");
        assertTrue(out, out.contains("confirm: "));
        assertTrue(out, out.contains("ynse=67380.00"));
        // 56% of 220000 plus 0.003 x 60000.
        out = s.play("parent", "item recalc", "confirm yes", "child tcct_draft_edit", "print");
        assertTrue(out, out.contains("ynse=123380.00"));
        // A draft for the same org, type and period in status C blocks the next recalc.
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("tctb_draft_main");
        bill.set("org", 1001L);
        bill.set("type", "xfs");
        bill.set("startdate", DateUtils.stringToDate("2026-11-01"));
        bill.set("enddate", DateUtils.stringToDate("2026-11-30"));
        bill.set("billstatus", "C");
        invoice.set("amount", new BigDecimal("100000.00"));
        SaveServiceHelper.save(new DynamicObject[]{bill, invoice});
        // The editor is shown twice in this script, yet ynse stays 123380 although the invoice
        // dropped to 100000, so the submitted draft kept its figures.
        out = s.play("parent", "item recalc", "confirm yes", "item refresh", "child tcct_draft_edit", "print");
        assertEquals(out, 2, out.split("shows form tcct_draft_edit").length - 1);
        assertTrue(out, out.contains("ynse=123380.00"));
    }

    @Test
    public void theDeclarationEditorChecksLicenceAndTemplateAndKeepsItsLock() {
        Scripts s = new Scripts();
        // A bare open refuses the licence and defaults to the previous month; a start date with no
        // template is refused again, and no form is shown.
        String out = s.play("open tcct_declare_edit", "print", "set skssqq 2019-01-01");
        assertTrue(out, out.contains("[tcct_declare_edit] error: 许可校验未通过：本环境没有许可服务，组织1001不能使用tcct。"));
        assertTrue(out, out.contains("fields: org=null  skssqq=" + Scripts.lastMonth()[0]));
        assertTrue(out, out.contains("error: 当前所属税期缺少申报表模板"));
        assertFalse(out, out.contains("shows form"));
        s.play("open tcct_declare_edit orgid=1001 skssqq=2026-10-01 skssqz=2026-10-31 refresh=false");
        // Cancel and save each end with cancel, save and recalc hidden, so the printed lock state
        // appears twice.
        out = s.play("item cancel", "print", "item save", "print");
        assertEquals(out, 2, out.split("hidden: \\[cancel, save, recalc\\]").length - 1);
        assertTrue(out, out.contains("disabled: [skssqq, org]"));
        // With no tax org, the editor fails on the missing declaration type instead.
        out = new Scripts(Scripts.read("stubs/runner/noorg-data.json")).play("open tcct_declare_edit");
        assertTrue(out, out.contains("error: 不存在申报表类型xfs"));
    }
}
