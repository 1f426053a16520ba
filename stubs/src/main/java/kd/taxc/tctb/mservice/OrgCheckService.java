package kd.taxc.tctb.mservice;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the tax base module's org check service. A reply with code "true" and a failInfo
 * means the check failed. isTaxPayerAuth stands in for the licence server: it always refuses.
 */
public class OrgCheckService {

    public Map<String, String> orgEnable(Long orgId, boolean taxOrg) {
        DynamicObject org = QueryServiceHelper.queryOne("bos_org", "id,name,enable,istaxorg", new QFilter[]{new QFilter("id", "=", orgId)});
        Map<String, String> reply = new HashMap<>(4);
        if (org == null || !org.getBoolean("enable") || taxOrg && !org.getBoolean("istaxorg")) {
            reply.put("code", "true");
            reply.put("failInfo", "组织" + orgId + "未启用或不是税务组织。");
        } else {
            reply.put("code", "false");
        }
        return reply;
    }

    public Map<String, String> isTaxPayerAuth(String orgId, String page, boolean check) {
        Map<String, String> reply = new HashMap<>(4);
        reply.put("code", "true");
        reply.put("failInfo", "许可校验未通过：本环境没有许可服务，组织" + orgId + "未获应用授权。");
        return reply;
    }
}
