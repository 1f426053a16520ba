package kd.taxc.tcct.formplugin.draft;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.taxc.tcct.support.Scripts;

public class TcctDraftEditPluginTest {

    @Test
    public void openingTheEditorBuildsTheDraftTabsFromTheRules() {
        Scripts s = new Scripts();
        String out = s.play("open tcct_draft_edit orgid=1001 skssqq=2026-11-01 skssqz=2026-11-30", "print",
                "child tcct_draft_tabs", "print");
        assertTrue(out, out.contains("declaretype=xfs"));
        assertTrue(out, out.contains("draftnumber=XFSDG"));
        assertTrue(out, out.contains("paytaxcount=67380.00"));
    }
}
