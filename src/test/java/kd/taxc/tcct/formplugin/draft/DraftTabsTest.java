/*
 * Exercises the draft tab form that the draft editor hosts as a child. `tabs` opens the editor for
 * org 1001 over the November period and moves into `tcct_draft_tabs`, whose rows are built from
 * the default rules and source records. The tests cover tax recomputation on edits, row buttons,
 * adjustment dialogs with their stored details, and the rule detail list. `october` seeds
 * adjustments of another period to show they stay apart.
 */
package kd.taxc.tcct.formplugin.draft;

import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

import kd.taxc.tcct.support.Scripts;

public class DraftTabsTest {

    /**
     * Returns a runner whose current form is the child tab form, so the scripts act on its grids.
     */
    private static Scripts tabs() {
        Scripts s = new Scripts();
        s.play("open tcct_draft_edit orgid=1001 skssqq=2026-11-01 skssqz=2026-11-30", "child tcct_draft_tabs");
        return s;
    }

    @Test
    public void openingBuildsLockedRowsFromTheRulesAndSourceRecords() {
        // Adds a hand row with tax item 3 so that both a rule row and an item without quota rate
        // print.
        String out = tabs().play("click add", "set taxitem 3 1", "print");
        // 56% x 120000 + 0.003 x 60000 (two invoices of November).
        assertTrue(out, out.contains("businessname=卷烟销售收入  taxitem=1(甲类卷烟)  taxpoint=[11(生产销售)]  proportionaltaxrate=56%  quotataxrate=0.003  quotaunit=支  taxamount=120,000.00  salecount=60,000.0000  paytaxcount=67380.00  datasource=1"));
        assertTrue(out, out.contains("wgdqkcmj=45,000.00  wtdqshyjnsk=0.00  wtdqkcynsk=0.00  wgdqkcynsk=25200.00  deducttaxcount=25200.00"));
        assertTrue(out, out.contains("reductamount=3,000.00  reductcount=0.00  reducttaxcount=1680.00"));
        // An item without a quota rate prints dashes for rate and unit.
        assertTrue(out, out.contains("quotataxrate=——  quotaunit=——"));
        // Rule-built rows lock their source fields, so only hand rows can be edited.
        assertTrue(out, out.contains("disabled: [taxperiod#0, businessname#0, taxitem#0, taxamount#0, salecount#0"));
    }

    @Test
    public void editsRecomputeTheTaxAndBadValuesAreRefused() {
        // On hand row 1 a non-numeric count is refused and stays null; the December period and
        // item 4 are refused as well.
        String out = tabs().play("click add", "set taxitem 1 1", "set taxamount 1000 1", "set salecount abc 1", "set taxperiod 2026-12-01 1",
                "set taxitem 4 1", "tab deduct", "select deductentry 0", "click copy", "set wgdqkcmj 10000 1",
                "set wtdqkcynsk 300 1", "print");
        // Only the value part remains: 56% of 1000 = 560.00.
        assertTrue(out, out.contains("taxamount=1000  salecount=null  paytaxcount=560.00"));
        assertTrue(out, out.contains("error: 请输入正确的数值"));
        assertTrue(out, out.contains("> set taxperiod 2026-12-01 1\n  [tcct_draft_tabs] error: "));
        assertTrue(out, out.contains("> set taxitem 4 1\n  [tcct_draft_tabs] error: "));
        assertTrue(out, out.contains("[1] serialno=null  taxperiod=2026-11-01  businessname=null  taxitem=null"));
        // 56% of 10000 = 5600.00, plus the 300 typed into wtdqkcynsk, gives 5900.00.
        assertTrue(out, out.contains("wgdqkcmj=10000  wtdqshyjnsk=0.00  wtdqkcynsk=300  wgdqkcynsk=5600.00  deducttaxcount=5900.00"));
    }

    @Test
    public void rowButtonsActOnTheCurrentTabAndKeepRuleRows() {
        // Copy with no row selected is refused; add then gives one rule row and one hand row, and
        // deleting both leaves only the rule row.
        String out = tabs().play("select incomeentry -1", "click copy", "click add", "select incomeentry 0,1", "click del",
                "tab prepay", "click add", "print");
        assertTrue(out, out.contains("> click copy\n  [tcct_draft_tabs] error: "));
        assertTrue(out, out.contains("incomeentry: 1 row(s)"));
        assertTrue(out, out.contains("deductentry: 1 row(s)"));
        assertTrue(out, out.contains("prepayentry: 1 row(s)"));
        // The prepay tab hides refetch and ruleconf.
        assertTrue(out, out.contains("hidden: [refetch, ruleconf]"));
    }

    @Test
    public void anAdjustmentIsStoredAndTheRowShowsTheAdjustedAmount() {
        Scripts s = tabs();
        // An adjustment of another tax period under the same serial and dates stays, and applies
        // to its own period alone.
        october("GZ-001-202611", "taxamount");
        october("GZ-002-202611", "wgdqkcmj");
        october("GZ-003-202611", "reductamount");
        String out = s.play("link incomeentry taxamount 0", "child tcct_detail_tz_dialog", "print", "set adjustamount -20000 0",
                "click btnok", "store tcct_draft_tz_detail", "parent", "print");
        // The dialog opens on the first income row's serial with its fetched 120000.
        assertTrue(out, out.contains("fetchamount=120000.00  filtercondition=   taxaccountserialno=GZ-001-202611"));
        // The stored afteramount is 120000 - 20000 = 100000.00.
        assertTrue(out, out.contains("beforeamount=120000.00 adjustamount=-20000 afteramount=100000.00"));
        // October's detail under the same serial is still stored beside the new one.
        assertTrue(out, out.contains("taxaccountserialno=GZ-001-202611 amounttype=taxamount afteramount=5000"));
        // 56% of 100000 plus 0.003 x 60000 gives 56180.00.
        assertTrue(out, out.contains("taxamount=100,000.00  salecount=60,000.0000  paytaxcount=56180.00"));
        // The editor's summary follows the adjustment, then the refetch that rebuilds the rule rows.
        assertTrue(out, s.play("parent", "print").contains("[0] taxitem=1(甲类卷烟)  ynse=56180.00"));
        assertTrue(out, s.play("child tcct_draft_tabs", "click refetch", "confirm yes", "parent", "print")
                .contains("[0] taxitem=1(甲类卷烟)  ynse=67380.00"));
        out = s.play("child tcct_draft_tabs", "tab deduct", "link deductentry wgdqkcmj 0", "child tcct_detail_tz_dialog",
                "set adjustamount -5000 0", "click btnok", "parent", "tab reliefs", "link reliefsentry reductamount 0",
                "child tcct_detail_tz_dialog", "set adjustamount -1000 0", "click btnok", "parent", "print");
        // The deduct row drops from 45000 to 40000 and the relief row from 3000 to 2000 after
        // their own adjustments.
        assertTrue(out, out.contains("wgdqkcmj=40,000.00"));
        assertTrue(out, out.contains("reductamount=2,000.00"));
        // A readonly dialog hides both buttons and disables its two amount fields.
        out = s.play("open tcct_detail_tz_dialog orgid=1001 startDate=2026-11-01 endDate=2026-11-30 taxperiod=2026-11 "
                + "taxaccountserialno=GZ-001-202611 type=INCOME summaryentryname=tcct_draft_income_summary "
                + "filedtype=amountfield itemtype=sale_amount amounttype=taxamount readonly=true", "print");
        assertTrue(out, out.contains("hidden: [btnok, btncancel]"));
        assertTrue(out, out.contains("disabled: [adjustamount, afteramount]"));
    }

    /**
     * Stores an adjusted amount of 5000 for the given serial and amount type, in tax period
     * 2026-10 but under the November declaration dates.
     */
    private static void october(String serial, String amounttype) {
        DynamicObject october = BusinessDataServiceHelper.newDynamicObject("tcct_draft_tz_detail");
        october.set("taxperiod", "2026-10");
        october.set("orgid", 1001L);
        october.set("skssqq", DateUtils.stringToDate("2026-11-01"));
        october.set("skssqz", DateUtils.stringToDate("2026-11-30"));
        october.set("taxaccountserialno", serial);
        october.set("amounttype", amounttype);
        october.set("afteramount", new BigDecimal("5000"));
        SaveServiceHelper.save(new DynamicObject[]{october});
    }

    @Test
    public void theRuleDetailListShowsTheFetchRowsOfACountField() {
        // For a count field the list shows the quantity field and the 60000 fetched from the
        // source.
        String out = tabs().play("open tcct_draft_rule_detail taxaccountserialno=GZ-001-202611 type=INCOME taxperiod=2026-11 "
                + "filedtype=countfield itemtype=sale_quantity", "print");
        assertTrue(out, out.contains("amountfield=42(quantity)  absolute=false  datadirection=positive  fetchamount=60000"));
        assertTrue(out, out.contains("caption amountfield: 数量字段"));
    }
}
