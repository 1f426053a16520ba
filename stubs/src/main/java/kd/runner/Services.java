/*
 * Turns a call script line into one declaration service call and prints its result. a[0] names the
 * call, the next words are its arguments in order, dates are given as text for
 * DateUtils.stringToDate, and arg turns "-" or a missing word into null.
 */
package kd.runner;

import java.io.PrintStream;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;
import kd.taxc.bdtaxr.common.vo.DeclareRequest;
import kd.taxc.tcct.business.declare.DeclareServiceHelper;
import kd.taxc.tcct.business.declare.OrgHelperService;
import kd.taxc.tcct.business.declare.RequestValidator;
import kd.taxc.tcct.formplugin.declare.dynrow.XfsEightDynamicRow;

/**
 * Part of the runner: the service calls as their callers make them, from a script line
 * ("call NAME ARGS", "-" for an empty argument).
 */
final class Services {

    private Services() {
    }

    static void call(List<String> a, PrintStream out) {
        switch (a.get(0)) {
            case "generate":
                Map<String, Object> created = DeclareServiceHelper.generate(request(a));
                out.println("  returned " + new TreeMap<>(created));
                break;
            case "validate":
                RequestValidator.validateDeclareRequest(request(a));
                out.println("  valid");
                break;
            case "orggroup":
                out.println("  " + new OrgHelperService().checkOrgDeclaration(Long.valueOf(a.get(1)), DateUtils.stringToDate(a.get(2)),
                        DateUtils.stringToDate(a.get(3)), a.get(4), a.get(5)));
                break;
            case "blacklist":
                out.println("  " + RequestValidator.isBlackList());
                break;
            case "schedule8":
                BussinessParamsVo vo = new BussinessParamsVo();
                vo.setOrgId(a.get(1));
                vo.setStartDate(DateUtils.stringToDate(a.get(2)));
                vo.setEndDate(DateUtils.stringToDate(a.get(3)));
                List<Map<String, Object>> rows = new XfsEightDynamicRow().query(vo);
                out.println("  " + rows.size() + " row(s)");
                for (Map<String, Object> row : rows) {
                    out.println("    " + new TreeMap<>(row));
                }
                break;
            default:
                throw new IllegalArgumentException("unknown service call " + a.get(0));
        }
    }

    /** call generate|validate ORG EXECUTEDATE [CATEGORY] [TAXCATEGORY] */
    private static DeclareRequest request(List<String> a) {
        DeclareRequest request = new DeclareRequest();
        request.setOrgId(arg(a, 1));
        request.setExecuteTime(DateUtils.stringToDate(arg(a, 2)));
        request.setCategory(arg(a, 3));
        request.setTaxcatetory(arg(a, 4));
        return request;
    }

    private static String arg(List<String> a, int i) {
        return a.size() > i && !"-".equals(a.get(i)) ? a.get(i) : null;
    }
}
