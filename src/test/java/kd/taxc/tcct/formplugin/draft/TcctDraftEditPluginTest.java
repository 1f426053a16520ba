package kd.taxc.tcct.formplugin.draft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Test;

import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.tcct.support.Scripts;

public class TcctDraftEditPluginTest {

    private static final String OPEN = "open tcct_draft_edit orgid=1001 skssqq=2026-11-01 skssqz=2026-11-30";

    @Test
    public void openingShowsTypeNumberAndTheDraftTabsAndSavesEverything() {
        Scripts s = new Scripts();
        String out = s.play(OPEN, "print", "child tcct_draft_tabs", "click refetch", "confirm yes", "parent",
                "callback updateSummary", "print", "item save", "store tctb_draft_main", "store tcct_draft_edit_summary");
        assertTrue(out, out.contains("combo declaretype: xfs 烟类消费税; xfsjypf 卷烟批发消费税;"));
        assertTrue(out, out.contains("declaretype=xfs  draftnumber=XFSDG"));
        assertTrue(out, out.contains("shows form tcct_draft_tabs (InContainer) {ParentCache=true, declaretype=xfs, orgid=1001, skssqq=2026-11-01, skssqz=2026-11-30, templatetype=draft_xfs}"));
        // 67380 - 25200 - 1680 = 40500; surcharges at 7, 3 and 2 per cent.
        assertTrue(out, out.contains("ynse=67380.00  kcsehj=25200.00  jmse=1680.00  yjse=0  ybtse=40500.00  cjs=2835.00  jyffj=1215.00  dfjyfj=810.00"));
        assertTrue(out, out.contains("success: 保存成功。"));
        assertTrue(out, out.contains("billstatus=A startdate=2026-11-01 enddate=2026-11-30 org=1001 templatetype=draft_xfs billno=XFSDG"));
        assertTrue(out, out.contains("ybtse=40500.00 cjs=2835.00"));
    }

    @Test
    public void declareTypeChangeRenumbersAndCardsWithoutValidItemsOpenNothing() {
        Scripts s = new Scripts();
        String out = s.play(OPEN, "set declaretype xfsjypf", "print");
        assertTrue(out, out.contains("draftnumber=XFSJYPFDG"));
        assertTrue(out, out.contains("templatetype=draft_xfsjypf"));
        out = s.play("open tcct_draft_edit orgid=1001 skssqq=2019-01-01 skssqz=2019-01-31", "print");
        assertTrue(out, out.contains("error: 税种卡片没有可用税目，请前往税种卡片进行配置！"));
        assertFalse(out, out.contains("shows form"));
        out = s.play(OPEN + " declaretype=xfsqt");
        assertTrue(out, out.contains("tip: 该税目的申报功能尚待开发，敬请期待"));
        assertFalse(out, out.contains("shows form"));
    }

    @Test
    public void ybtseSubtractsReliefOnlyWhenDueExceedsDeductionAndRelief() {
        assertEquals("650.00", ybtse("{\"taxitem\":1,\"ynse\":1000,\"kcsehj\":200,\"jmse\":100,\"yjse\":50}"));
        assertEquals("-50.00", ybtse("{\"taxitem\":1,\"ynse\":100,\"kcsehj\":150,\"jmse\":10,\"yjse\":0}"));
        assertEquals("80.00", ybtse("{\"taxitem\":1,\"ynse\":100,\"kcsehj\":20,\"jmse\":120,\"yjse\":0}"));
    }

    private static String ybtse(String row) {
        Scripts s = new Scripts();
        s.play(OPEN);
        s.runner.current().getPageCache().putBigObject("summary", "[" + row + "]");
        s.play("callback updateSummary");
        return ((BigDecimal) s.runner.current().getModel().getValue("ybtse", 0)).setScale(2).toPlainString();
    }

    @Test
    public void aTabRowWithoutBusinessNameRollsTheWholeSaveBack() {
        Scripts s = new Scripts();
        String out = s.play(OPEN, "child tcct_draft_tabs", "click add", "set taxitem 1 1", "parent", "item save");
        assertTrue(out, out.contains("[tcct_draft_edit] error: 请输入业务名称"));
        assertEquals(0, BusinessDataServiceHelper.load("tctb_draft_main", "id", null).length);
        assertEquals(0, BusinessDataServiceHelper.load("tctb_declare_status", "id", null).length);
        assertEquals(1, BusinessDataServiceHelper.load("tcct_draft_income_summary", "id", null).length);
    }
}
