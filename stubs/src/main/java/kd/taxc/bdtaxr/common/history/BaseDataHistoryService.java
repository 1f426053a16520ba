package kd.taxc.bdtaxr.common.history;

import java.util.Date;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Stand-in for the tax base module's base data history (bdtaxr_basedata_history): the records
 * kept for an org, history type and period, as one JSON array.
 */
public class BaseDataHistoryService {

    public static String queryBaseDataHistory(long orgId, String historyType, Date startDate, Date endDate) {
        QFilter[] filters = {new QFilter("orgid", "=", String.valueOf(orgId)), new QFilter("historytype", "=", historyType),
                new QFilter("startdate", "=", startDate), new QFilter("enddate", "=", endDate)};
        JSONArray all = new JSONArray();
        for (DynamicObject row : QueryServiceHelper.query("bdtaxr_basedata_history", "data", filters)) {
            all.addAll(JSON.parseArray(row.getString("data")));
        }
        return all.isEmpty() ? null : all.toJSONString();
    }
}
