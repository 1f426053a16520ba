/*
 * Checks the rule history page, which lists the rules that one draft engine run used.
 * `afterEngine` first edits two default rules and then opens the draft editor so the engine runs
 * against them. The history page is then opened with or without `from=draft`.
 */
package kd.taxc.tcct.formplugin.declare;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.taxc.tcct.support.Scripts;

public class RuleHistoryQueryPluginTest {

    private static final String HISTORY = "open tcct_rule_history orgid=1001 skssqq=2026-11-01 skssqz=2026-11-30 templatetype=xfs";

    /**
     * Rule 602 gets tax points 11 and 12 and rule 603 is disabled, both before the draft editor
     * opens and runs the engine.
     */
    private static Scripts afterEngine() {
        Scripts s = new Scripts();
        s.play("open tcct_rule_default pkid=602", "set taxpoint 11,12", "item save",
                "open tcct_rule_default pkid=603", "set enable 0", "item save",
                "open tcct_draft_edit orgid=1001 skssqq=2026-11-01 skssqz=2026-11-30");
        return s;
    }

    @Test
    public void historyShowsTheRulesTheEngineUsed() {
        Scripts s = afterEngine();
        // Rows come back in list order; the first income row is preselected, so its fetch rows
        // show in entity1.
        String out = s.play(HISTORY + " from=draft", "print");
        assertTrue(out, out.contains("[0] incomeentryid=601  incomeentryrulename=卷烟销售收入  incomeentryruletype=INCOME"
                + "  incomeentryenable=1  incomeentrytaxitem=甲类卷烟  incomeentrytaxpoint=生产销售"));
        // Both tax points set on rule 602 appear, joined in one cell.
        assertTrue(out, out.contains("deductentrytaxpoint=生产销售，委托加工收回"));
        assertTrue(out, out.contains("hidden: [reductentry, invoiceentryflex3, invoiceentryflex4"));
        assertTrue(out, out.contains("selected incomeentry: [0]") && out.contains("metadata invoiceentryflex2: 销售数量"));
        assertTrue(out, out.contains("[0] bizname1=销售发票金额  table1=销售发票  amountfield1=不含税金额  absolute1=false"
                + "  datatype1=1  datadirection1=positive"));
        // Carding the deduct row moves the selection there; entity1 empties and entity2 holds that
        // rule's fetch rows.
        out = s.play("card deductentry 0", "print");
        assertTrue(out, out.contains("selected incomeentry: []") && out.contains("selected deductentry: [0]"));
        assertTrue(out, out.contains("entity1: 0 row(s)") && out.contains("[0] bizname2=台账准予扣除  table2=卷烟生产企业辅助台账"));
    }

    @Test
    public void withoutFromNothingLoads() {
        // Without `from` the page loads neither grid, even after an engine run.
        String out = afterEngine().play(HISTORY, "print");
        assertTrue(out, out.contains("incomeentry: 0 row(s)") && out.contains("deductentry: 0 row(s)"));
    }
}
