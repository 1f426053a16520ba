/*
 * Checks the default rule bill: how the type and tax item pick visible fetch panels, how the org
 * and item checks confirm and restore, and the save-time checks. Rows typed into the panel grids
 * entryentity1 and entryentity2 are saved merged into entryentity and shown split again on load.
 * The `field` helper reads the current form's values, and `newBill` prepares a bill for org 1001
 * with number GZ-101 and tax item 1.
 */
package kd.taxc.tcct.formplugin.rule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.FormView;
import kd.taxc.tcct.support.Scripts;

public class TcctRuleDefaultPluginTest {

    /**
     * Command steps shared by `newBill` and a test that needs their transcript.
     */
    private static final String[] NEW_BILL = {"open tcct_rule_default", "set org 1001", "set number GZ-101", "set taxitem 1"};

    private static Scripts newBill() {
        Scripts s = new Scripts();
        s.play(NEW_BILL);
        return s;
    }

    /**
     * Returns the pk of a referenced object, or the plain value as text, so an empty field reads
     * "null".
     */
    private static String field(Scripts s, String key) {
        Object v = s.runner.current().getModel().getValue(key);
        return v instanceof DynamicObject ? String.valueOf(((DynamicObject) v).getPkValue()) : String.valueOf(v);
    }

    @Test
    public void newBillShowsThePanelsOfItsTypeAndTaxItemAndFiltersTheTaxPoints() {
        Scripts s = new Scripts();
        // Transfer parameters preset the org and type on a new bill.
        String out = s.play("open tcct_rule_default transfer_type=DEDUCT transfer_org=1001", "print");
        assertTrue(out, out.contains("org=1001(华东卷烟厂)  type=DEDUCT"));
        // Tax item 1 shows panels 1 and 2; the F7 list has point 11 ticked, 12 unticked and 13
        // filtered out.
        out = s.play(NEW_BILL) + s.play("print", "f7 taxpoint");
        assertTrue(out, out.contains("type=INCOME  taxitem=1(甲类卷烟)"));
        assertTrue(out, out.contains("metadata advconap1: 销售额") && out.contains("metadata advconap2: 销售数量"));
        assertTrue(out, out.contains("hidden: [advconap, advconap3, advconap4]"));
        assertTrue(out, out.contains("[x] id=11 ") && out.contains("[ ] id=12 "));
        assertFalse(out, out.contains("id=13 "));
    }

    @Test
    public void orgFailingTheCheckIsClearedOrPutBack() {
        Scripts s = new Scripts();
        // Org 1003 fails the check; with no previous org the field is simply cleared.
        String out = s.play("open tcct_rule_default", "set org 1003");
        assertTrue(out, out.contains("华东物流公司未开通消费税"));
        assertEquals("null", field(s, "org"));
        // With 1001 already set, the switch asks first; even after yes the failing check puts 1001
        // back.
        out = s.play("set org 1001", "set org 1003", "confirm yes");
        assertTrue(out, out.contains("组织切换") && out.contains("华东物流公司未开通消费税"));
        assertEquals("1001", field(s, "org"));
    }

    @Test
    public void cancelPutsTheOldTaxItemBackWithoutAskingAgain() {
        Scripts s = newBill();
        // Cancel restores item 1 and clears the pending confirm, so the next change asks again.
        String out = s.play("set taxitem 3", "confirm cancel");
        assertEquals(1, out.split("税目切换").length - 1);
        assertEquals("1", field(s, "taxitem"));
        assertNull(s.runner.current().getConfirm());
        assertTrue(s.play("set taxitem 3").contains("税目切换"));
    }

    @Test
    public void yesClearsThePanelsTaxPointAndDeductionType() {
        Scripts s = newBill();
        // After yes the panel rows, tax points and deduction type are cleared and panel 2 is
        // hidden.
        s.play("set type RELIEFS", "confirm yes", "set deductiontype 21", "set taxpoint 11,12", "row entryentity1",
                "set bizname1 减免金额 0", "set taxitem 3", "confirm yes");
        FormView view = s.runner.current();
        assertEquals("3", field(s, "taxitem"));
        assertEquals(0, view.getModel().getEntryRowCount("entryentity1"));
        assertEquals("[]", String.valueOf(view.getModel().getValue("taxpoint")));
        assertEquals("null", field(s, "deductiontype"));
        assertEquals(Boolean.FALSE, view.getUi().visible.get("advconap2"));
    }

    @Test
    public void saveRefusesNoRuleHalfFilledRowsAndDuplicates() {
        Scripts s = newBill();
        // Every refusal is prefixed with the bill number and names the panel, row and missing
        // field.
        assertTrue(s.play("item save").contains("GZ-101：请至少填写一个取数规则！"));
        String out = s.play("row entryentity1", "set bizname1 金额 0", "item save");
        assertTrue(out, out.contains("tip: GZ-101：请填写\"销售额\"第1行：\"数据源\"。"));
        // Two rows with the same name, table and field make the second a duplicate, and nothing is
        // stored.
        out = s.play("set table1 31 0", "set amountfield1 41 0", "row entryentity1", "set bizname1 金额 1",
                "set table1 31 1", "set amountfield1 41 1", "item save", "store tcct_rule_default");
        assertTrue(out, out.contains("GZ-101：\"销售额\"第2行与第1行重复，请修改。"));
        assertFalse(out, out.contains("number=GZ-101"));
    }

    @Test
    public void blankRowsAreNeitherRepeatsNorSavedSoTheDraftFetchesTheRule() {
        Scripts s = newBill();
        // Rows 0 and 1 stay blank; only row 2 is filled, and that is not a duplicate.
        String out = s.play("set enable 1", "row entryentity1", "row entryentity1", "row entryentity1", "set bizname1 金额 2",
                "set table1 31 2", "set amountfield1 41 2", "item save");
        assertFalse(out, out.contains("重复"));
        DynamicObject rule = BusinessDataServiceHelper.load("tcct_rule_default", "id", new QFilter[]{new QFilter("number", "=", "GZ-101")})[0];
        // Blank rows are dropped, so one entry is saved.
        assertEquals(1, rule.getDynamicObjectCollection("entryentity").size());
        out = s.play("open tcct_draft_edit orgid=1001 skssqq=2026-11-01 skssqz=2026-11-30", "child tcct_draft_tabs", "print");
        // The draft then fetches the rule under serial GZ-101 plus period, with a null business
        // name and no error.
        assertTrue(out, out.contains("serialno=GZ-101-202611  taxperiod=2026-11-01  businessname=null  taxitem=1(甲类卷烟)"));
        assertFalse(out, out.contains("error"));
    }

    @Test
    public void saveStoresTheRowsMergedAndShowsThemSplit() {
        Scripts s = newBill();
        s.play("row entryentity1", "set bizname1 金额 0", "set table1 31 0", "set amountfield1 41 0",
                "row entryentity2", "set bizname2 数量 0", "set table2 31 0", "set amountfield2 42 0", "item save");
        Object id = s.runner.current().getModel().getValue("id");
        // After save the merged grid is empty on the form, while panel 2 keeps its row.
        assertEquals(0, s.runner.current().getModel().getEntryRowCount("entryentity"));
        assertEquals(1, s.runner.current().getModel().getEntryRowCount("entryentity2"));
        String out = s.play("store tcct_rule_default");
        // The stored rows are merged and tagged with itemtype sale_amount or sale_quantity
        // according to their panel.
        assertTrue(out, out.contains("bizname=金额 itemtype=sale_amount table=31"));
        assertTrue(out, out.contains("bizname=数量 itemtype=sale_quantity table=31"));
        // Reopening splits the rows back into panels and asks no confirm.
        out = s.play("open tcct_rule_default pkid=" + id, "print");
        assertTrue(out, out.contains("[0] bizname1=金额  itemtype1=sale_amount"));
        assertTrue(out, out.contains("[0] bizname2=数量  itemtype2=sale_quantity"));
        assertTrue(out, out.contains("entryentity: 0 row(s)") && !out.contains("confirm"));
        // A bill without an org saves and shows its rows split too.
        out = s.play("open tcct_rule_default", "set taxitem 3", "row entryentity1", "set bizname1 金额 0", "set table1 31 0",
                "set amountfield1 41 0", "item save");
        assertFalse(out, out.contains("error"));
        assertEquals(0, s.runner.current().getModel().getEntryRowCount("entryentity"));
    }
}
