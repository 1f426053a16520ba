package kd.taxc.tcct.formplugin.declare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tcct.support.Scripts;

public class TcctDeclarationPluginTest {

    @Test
    public void typeAndOrgAreRefusedButAPeriodChangeRunsStepOneThenNext() {
        Scripts s = new Scripts();
        String out = s.play("open tcct_declaration", "print", "set declaretype xfsjypf", "set org null", "cache");
        assertTrue(out, out.contains("error: 许可校验未通过"));
        assertTrue(out, out.contains("label steps: 第0步/共2步，状态0"));
        assertTrue(out, out.contains("cache declaretype = xfsjypf"));
        assertTrue(out, out.contains("cache orgid = 1001"));
        out = s.play("set declaretype xfs", "set enddate 2026-10-31", "set startdate 2026-10-01", "store tcct_declare_status",
                "store tcct_cigaret_account", "set startdate 2026-11-01", "set enddate 2026-11-30", "store tcct_cigaret_account",
                "click next", "print", "item tofjsf");
        assertTrue(out, out.contains("shows form tcct_draft_edit (InContainer) {orgid=1001, skssqq=2026-10-01, skssqz=2026-10-31, templatetype=xfs}"));
        assertTrue(out, out.contains("orgid=1001 status=1 startdate=2026-10-01 enddate=2026-10-31 declaretype=xfs"));
        // October from nothing, November opening from October's closing.
        assertTrue(out, out.contains("period=2026-10-01 bqgjje=50000.00 bqshje=0 qmje=20000.00 qcje=0 bqkcje=30000.00"));
        assertTrue(out, out.contains("period=2026-11-01 bqgjje=30000.00 bqshje=5000.00 qmje=10000.00\n"));
        assertTrue(out, out.contains("period=2026-11-01 bqgjje=30000.00 bqshje=5000.00 qmje=10000.00 qcje=20000.00 bqkcje=45000.00"));
        assertTrue(out, out.contains("shows form tcct_declare_sbb (InContainer) {ParentCache=true, orgid=1001, refresh=true, skssqq=2026-11-01, skssqz=2026-11-30, templatetype=xfs}"));
        assertTrue(out, out.contains("label steps: 第2步/共2步，状态1"));
        assertEquals(1, BusinessDataServiceHelper.load("tcct_taxreduce_sbb", "id", null).length);
        assertTrue(out, out.contains("shows form tcvat_declare_edit (MainNewTabPage) {orgid=1001, refresh=true, skssqq=2026-11-01, skssqz=2026-11-30, type=fjsf}"));
    }

    @Test
    public void aFailingEngineRollsTheStepTransactionBack() {
        Scripts s = new Scripts();
        DynamicObject broken = BusinessDataServiceHelper.loadSingle(601L, "tcct_rule_default");
        broken.getDynamicObjectCollection("entryentity").get(0).set("amountfield", null);
        SaveServiceHelper.save(new DynamicObject[]{broken});
        String out = s.play("open tcct_declaration", "set declaretype xfs", "set enddate 2026-10-31", "set startdate 2026-10-01");
        assertTrue(out, out.contains("error: Cannot invoke"));
        DynamicObject[] status = BusinessDataServiceHelper.load("tcct_declare_status", "id", null);
        assertEquals(out, 1, status.length);
        assertEquals("0", status[0].getString("status"));
        assertEquals(null, BusinessDataServiceHelper.loadSingle(921L, "tcct_cigaret_account").get("bqkcje"));
        assertEquals(0, BusinessDataServiceHelper.load("tcct_draft_deduct_summary", "id", null).length);
    }

    @Test
    public void theDeclarationEditorShowsTheDeclarationAndChecksTemplateAndLicence() {
        Scripts s = new Scripts();
        String out = s.play("open tcct_declare_edit", "item edit", "item recalc", "confirm yes", "set org 1002", "print",
                "set skssqq 2019-01-01");
        String[] period = Scripts.lastMonth();
        assertTrue(out, out.contains("shows form bdtaxr_declare_old (InContainer) {ParentCache=false, operation=read, orgid=1001, skssqq="
                + period[0] + ", skssqz=" + period[1] + ", templatetype=xfs}"));
        assertTrue(out, out.contains("[tcct_declare_edit] error: 许可校验未通过：本环境没有许可服务，组织1001不能使用tcct。"));
        assertTrue(out, out.contains("operation=read, orgid=1001, refresh=true"));
        assertTrue(out, out.contains("组织1002不能使用tcct"));
        assertTrue(out, out.contains("fields: org=1001(华东卷烟厂)  skssqq=" + period[0]));
        assertTrue(out, out.contains("error: 当前所属税期缺少申报表模板"));
        out = s.play("open tcct_declare_edit orgid=1001 skssqq=2026-10-01 skssqz=2026-10-31 refresh=false", "print");
        assertTrue(out, out.contains("hidden: [cancel, save, recalc]"));
        assertTrue(out, out.contains("disabled: [skssqq, org]"));
        out = new Scripts(Scripts.read("stubs/runner/noorg-data.json")).play("open tcct_declare_edit");
        assertTrue(out, out.contains("error: 不存在申报表类型xfs"));
    }
}
