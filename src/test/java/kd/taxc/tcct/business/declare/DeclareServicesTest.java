/*
 * Replays command scripts through Scripts against JSON stub data and checks the printed output of
 * the generate, validate, orggroup, blacklist and schedule8 calls. Each test plays a list of
 * commands and searches the combined output for returned values, stored records and error
 * messages.
 */
package kd.taxc.tcct.business.declare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import kd.taxc.tcct.support.Scripts;

/** The service calls and the schedule 8 query, played as the runner plays stubs/runner/scripts/services*.txt. */
public class DeclareServicesTest {

    /**
     * Reads the data file from stubs/runner under the working directory as UTF-8 and plays the
     * lines on a new Scripts each time, so tests share no state.
     */
    private static String playOn(String data, String... lines) throws IOException {
        return new Scripts(new String(Files.readAllBytes(Paths.get("stubs/runner/" + data)), StandardCharsets.UTF_8)).play(lines);
    }

    private static String play(String... lines) throws IOException {
        return playOn("services-data.json", lines);
    }

    /**
     * Every part must occur in the output, and a failure reports the whole output.
     */
    private static void has(String out, String... parts) {
        for (String part : parts) {
            assertTrue(out, out.contains(part));
        }
    }

    @Test
    public void generateStoresTheMainRecordOfLastMonthOnce() throws IOException {
        // The first generate returns the previous month's record, store saves it, and the second
        // generate for the same org and month is refused because that record now exists.
        String out = play("call generate 2001 2026-03-15 xfs", "store tpo_declare_main", "call generate 2001 2026-03-15 xfs");
        // The returned id is captured so the stored record can be checked to carry the same id.
        Matcher m = Pattern.compile("returned \\{Id=(\\d+), orgId=2001, skssqq=2026-02-01, skssqz=2026-02-28}").matcher(out);
        assertTrue(out, m.find());
        has(out, "id=" + m.group(1) + " modelid=701 billno=XFSJFJ-S2001-20260201-20260228 org=2001",
                "error: 该组织已存在当前属期的申报表。");
    }

    @Test
    public void quarterlyCardGivesTheLastQuarterOnlyInAQuarterMonth() throws IOException {
        // A call in a quarter month gives the previous quarter, while a call in any other month is
        // refused, so only one record is stored.
        String out = play("call generate 2002 2026-04-15 xfs", "call generate 2002 2026-03-15 xfs", "store tpo_declare_main");
        has(out, "orgId=2002, skssqq=2026-01-01, skssqz=2026-03-31}", "error: 申报月份不是1,4,7,10月。");
        // Splitting on billno= gives one more piece than there are occurrences, so subtracting one
        // counts the stored records.
        assertEquals(out, 1, out.split("billno=").length - 1);
    }

    @Test
    public void generateRefusesAnOrgWithoutTaxpayerAndAMissingModel() throws IOException {
        has(play("call generate 2004 2026-03-15 xfs"), "error: 纳税主体信息表中不存在该orgid：2004");
        has(playOn("services-blacklist.json", "call generate 2001 2026-03-15 xfs"), "error: No Such Model!");
    }

    @Test
    public void validateRefusesEachBadRequestUpToTheLicenceCheck() throws IOException {
        // The first four requests each fail a different check in turn, and the fifth reaches the
        // licence check and fails there.
        String out = play("call validate - 2026-03-15", "call validate 2001 -", "call validate abc 2026-03-15",
                "call validate 2005 2026-03-15", "call validate 2001 2026-03-15");
        has(out, "error: 请求参数错误，orgId为空", "error: 请求参数错误，executeTime为空", "error: 请求参数错误，组织ID包含非数字字符。",
                "error: 组织2005未启用或不是税务组织。", "error: 许可校验未通过");
        // No call prints a valid result line.
        assertFalse(out, out.contains("  valid"));
    }

    @Test
    public void orgGroupNeedsAnApprovedGroupCoveringThePeriod() throws IOException {
        String out = play("call orggroup 2001 2026-05-01 2026-05-31 aysb xfs", "call orggroup 2001 2026-06-01 2026-06-30 aysb xfs",
                "call orggroup 2001 2026-01-01 2026-01-31 aysb xfs", "call orggroup 2001 2026-02-01 2026-02-28 ajsb xfs",
                "call orggroup 2001 2026-02-01 2026-02-28 aysb zzs", "call orggroup 2002 2026-10-01 2026-12-31 ajsb xfs",
                "call orggroup 2002 2025-10-01 2025-12-31 ajsb xfs");
        // Echoed command lines starting with a greater-than sign are removed and the results
        // joined by single spaces; only the first and sixth requests pass.
        assertEquals("true false false false false true false", out.replaceAll("(?m)^>.*\n", "").trim().replaceAll("\\s+", " "));
    }

    @Test
    public void blacklistPassesUnlessTheAppIsListed() throws IOException {
        has(play("call blacklist"), "  true");
        has(playOn("services-blacklist.json", "call blacklist"), "error: 未开启白名单。");
    }

    @Test
    public void scheduleEightListsTheItemsInForce() throws IOException {
        String out = play("call schedule8 2001 2026-02-01 2026-02-28", "call schedule8 2001 2026-11-01 2026-11-30",
                "call schedule8 2003 2026-11-01 2026-11-30", "call schedule8 2004 2026-11-01 2026-11-30");
        // Splitting on the command prompt leaves output before the first call in element 0, so
        // elements 1 to 4 belong to the four schedule8 calls.
        String[] calls = out.split("> ");
        // The first period lists two items, the later one only item 51, org 2003 gets one row of
        // zeros and blanks, and org 2004 none.
        has(calls[1], "2 row(s)", "{xfseightrow#xfsblsl=0.125, xfseightrow#xfsdesl=0.5, xfseightrow#xfsjldw=斤, xfseightrow#xfsysxfpmc=51}",
                "{xfseightrow#xfsblsl=0.15, xfseightrow#xfsdesl=0, xfseightrow#xfsjldw=, xfseightrow#xfsysxfpmc=52}");
        has(calls[2], "1 row(s)", "xfsysxfpmc=51}");
        has(calls[3], "1 row(s)", "{xfseightrow#xfsblsl=0, xfseightrow#xfsdesl=0, xfseightrow#xfsjldw=, xfseightrow#xfsysxfpmc=}");
        has(calls[4], "0 row(s)");
    }
}
