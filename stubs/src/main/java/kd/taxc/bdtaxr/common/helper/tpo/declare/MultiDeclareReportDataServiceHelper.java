package kd.taxc.bdtaxr.common.helper.tpo.declare;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/** Stand-in for the tax base module's declaration creation: stores the main record of a request model. */
public class MultiDeclareReportDataServiceHelper {

    public static TaxResult<Map> create(String requestModelJson) {
        JSONObject request = JSON.parseObject(requestModelJson);
        DynamicObject main = BusinessDataServiceHelper.newDynamicObject(MultiTableEnum.TSCOO1.getDeclareMainTable());
        main.set("id", request.getLong("id"));
        main.set("modelid", request.getLong("modelId"));
        main.set("billno", request.getString("billNo"));
        main.set("org", request.getLong("orgId"));
        main.set("templatetype", request.getString("templateType"));
        main.set("skssqq", DateUtils.stringToDate(request.getString("skssqq")));
        main.set("skssqz", DateUtils.stringToDate(request.getString("skssqz")));
        main.set("billstatus", "A");
        SaveServiceHelper.save(new DynamicObject[]{main});
        Map<String, String> data = new HashMap<>(2);
        data.put("id", String.valueOf(main.getPkValue()));
        return TaxResult.success(data);
    }
}
