/*
 * Tests the draft editor: its type combo, draft number, child tab form, summary grid and save
 * path. Save writes the draft main bill and the edit summary, and also saves the child tab rows. A
 * refusal from the child rolls the whole save back. Other tests change the type or org and check
 * blocked openings and the ybtse floor.
 */
package kd.taxc.tcct.formplugin.draft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tcct.support.Scripts;

public class TcctDraftEditPluginTest {

    /**
     * Editor opening for org 1001 over the November period with the default type; tests append
     * declaretype to switch it.
     */
    private static final String OPEN = "open tcct_draft_edit orgid=1001 skssqq=2026-11-01 skssqz=2026-11-30";
    // 67380 - 25200 - 1680 = 40500; surcharges at 7, 3 and 2 per cent.
    private static final String SUMMARY = "ynse=67380.00  kcsehj=25200.00  jmse=1680.00  yjse=0  ybtse=40500.00  cjs=2835.00  jyffj=1215.00  dfjyfj=810.00";

    @Test
    public void openingShowsTypeNumberTabsAndSummaryAndSavesEverything() {
        Scripts s = new Scripts();
        // The summary is printed once on opening and once after refresh, and the row must match
        // both times.
        String out = s.play(OPEN, "print", "item save", "store tctb_draft_main", "store tcct_draft_edit_summary", "item refresh", "print");
        assertTrue(out, out.contains("combo declaretype: xfs 烟类消费税; xfsjypf 卷烟批发消费税;"));
        assertTrue(out, out.contains("declaretype=xfs  draftnumber=XFSDG"));
        assertTrue(out, out.contains("shows form tcct_draft_tabs (InContainer) {ParentCache=true, declaretype=xfs, orgid=1001, skssqq=2026-11-01, skssqz=2026-11-30, templatetype=draft_xfs}"));
        assertEquals(out, 2, out.split("\\[0\\] taxitem=1\\(甲类卷烟\\)  " + SUMMARY).length - 1);
        assertTrue(out, out.contains("success: 保存成功。"));
        assertTrue(out, out.contains("billstatus=A startdate=2026-11-01 enddate=2026-11-30 org=1001 templatetype=draft_xfs billno=XFSDG"));
        assertTrue(out, out.contains("ynse=67380.00 kcsehj=25200.00 jmse=1680.00 yjse=0 ybtse=40500.00 cjs=2835.00"));
    }

    @Test
    public void aHandRowIsSummedSavedAsHandEnteredAndShownWithoutLink() {
        Scripts s = new Scripts();
        // Hand row 1 gets item 1, a business name and 1000, then the editor saves so that the
        // child rows are stored.
        String out = s.play(OPEN, "child tcct_draft_tabs", "click add", "set taxitem 1 1", "set businessname 手工补录 1",
                "set taxamount 1000 1", "parent", "item save", "store tcct_draft_income_summary", "store tcct_draft_edit_summary",
                "child tcct_draft_tabs", "print", "link incomeentry taxamount 1");
        assertTrue(out, out.contains("businessname=手工补录 taxpoint=[] taxitem=1(甲类卷烟) taxamount=1000"));
        // The hand row is stored with datasource 2, while rule rows print datasource=1.
        assertTrue(out, out.contains("declaretype=xfs datasource=2 id="));
        // 67380 + 56% of 1000.
        assertTrue(out, out.contains("ynse=67940.00 kcsehj=25200.00 jmse=1680.00 yjse=0 ybtse=41060.00"));
        // Hand rows have no link, so clicking the amount opens no adjustment dialog.
        assertTrue(out, out.contains("taxamount=<nolink>1,000.00"));
        assertFalse(out, out.contains("tcct_detail_tz_dialog"));
    }

    @Test
    public void aTypeChangeRenumbersAndSumsTheNewType() {
        Scripts s = new Scripts();
        // xfsjypf has no rows for org 1001, so the grid empties and the saved summary is all zero.
        String out = s.play(OPEN, "set declaretype xfsjypf", "print", "item save", "store tcct_draft_edit_summary");
        assertTrue(out, out.contains("declaretype=xfsjypf  draftnumber=XFSJYPFDG"));
        assertTrue(out, out.contains("templatetype=draft_xfsjypf"));
        assertTrue(out, out.contains("entryentity: 0 row(s)"));
        assertTrue(out, out.contains("declaretype=xfsjypf ynse=0 kcsehj=0"));
        // Opening for org 1002 needs no declaretype, because xfsjypf is its only type.
        out = s.play("open tcct_draft_edit orgid=1002 skssqq=2026-10-01 skssqz=2026-12-31", "print",
                OPEN + " declaretype=xfsjypf", "print");
        // A wholesaler's only type; 11% of 7777 plus 0.005 x 2.
        assertTrue(out, out.contains("org=1002(华东卷烟批发公司)  skssqq=2026-10-01  skssqz=2026-12-31  declaretype=xfsjypf  draftnumber=XFSJYPFDG"));
        assertTrue(out, out.contains("[0] taxitem=4(卷烟批发)  ynse=855.48"));
        assertTrue(out, out.contains("org=1001(华东卷烟厂)  skssqq=2026-11-01  skssqz=2026-11-30  declaretype=xfsjypf  draftnumber=XFSJYPFDG"));
    }

    @Test
    public void cardsWithoutValidItemsAndUndeclaredTypesOpenNothing() {
        Scripts s = new Scripts();
        // A period with no valid tax items on the card is refused before any child form opens.
        String out = s.play("open tcct_draft_edit orgid=1001 skssqq=2019-01-01 skssqz=2019-01-31", "print");
        assertTrue(out, out.contains("error: 税种卡片没有可用税目，请前往税种卡片进行配置！"));
        assertFalse(out, out.contains("shows form"));
        // xfsqt gets a tip that the feature is not ready, and no form opens.
        out = s.play(OPEN + " declaretype=xfsqt");
        assertTrue(out, out.contains("tip: 该税目的申报功能尚待开发，敬请期待"));
        assertFalse(out, out.contains("shows form"));
    }

    @Test
    public void ybtseIgnoresAReliefAboveTheDueTax() {
        Scripts s = new Scripts();
        DynamicObject relief = BusinessDataServiceHelper.loadSingle(911L, "tcct_reduce_record");
        // Relief 911 raised to 200000 gives jmse 56% of 200000 = 112000.
        relief.set("amount", new BigDecimal("200000.00"));
        SaveServiceHelper.save(new DynamicObject[]{relief});
        // jmse 112000 exceeds ynse 67380: 67380 - 25200.
        String out = s.play(OPEN, "print");
        assertTrue(out, out.contains("ynse=67380.00  kcsehj=25200.00  jmse=112000.00  yjse=0  ybtse=42180.00"));
    }

    @Test
    public void aTabRowWithoutBusinessNameRollsTheWholeSaveBack() {
        Scripts s = new Scripts();
        // The tab row has an item but no business name, so the child refuses the save.
        String out = s.play(OPEN, "child tcct_draft_tabs", "click add", "set taxitem 1 1", "parent", "item save");
        assertTrue(out, out.contains("[tcct_draft_edit] error: 请输入业务名称"));
        // The save itself fails with the child's refusal.
        assertTrue(out, out.contains("\n  error: 请输入业务名称"));
        assertEquals(0, BusinessDataServiceHelper.load("tctb_draft_main", "id", null).length);
        assertEquals(0, BusinessDataServiceHelper.load("tctb_declare_status", "id", null).length);
        // No main bill or status is written, and the income summary stays at the one row present
        // before save.
        assertEquals(1, BusinessDataServiceHelper.load("tcct_draft_income_summary", "id", null).length);
    }
}
