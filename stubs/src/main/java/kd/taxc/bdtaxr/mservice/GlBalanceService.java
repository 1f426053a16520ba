package kd.taxc.bdtaxr.mservice;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * Stand-in for the tax base module's ledger balance service: whether a fetch setting reads an
 * opening or closing balance ({"balance": "begin"|"end"} in its advanced configuration).
 */
public class GlBalanceService {

    public Boolean financeBeginEnd(String fieldsubname, String advancedconf) {
        if (advancedconf == null || !advancedconf.trim().startsWith("{")) {
            return false;
        }
        JSONObject conf = JSON.parseObject(advancedconf);
        return "begin".equals(conf.getString("balance")) || "end".equals(conf.getString("balance"));
    }
}
