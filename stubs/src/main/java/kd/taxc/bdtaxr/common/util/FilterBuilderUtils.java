package kd.taxc.bdtaxr.common.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the tax base module's condition builder: a JSON array of
 * {"field", "compare", "value"} conditions, joined with and; an empty one gives null.
 */
public class FilterBuilderUtils {

    public static QFilter buildFilter(String conditionJson, String entity) {
        if (conditionJson == null || !conditionJson.trim().startsWith("[")) {
            return null;
        }
        JSONArray conditions = JSON.parseArray(conditionJson);
        QFilter filter = null;
        for (int i = 0; i < conditions.size(); i++) {
            JSONObject c = conditions.getJSONObject(i);
            Object value = c.get("value") instanceof JSONArray ? c.getJSONArray("value").toArray() : c.get("value");
            QFilter one = new QFilter(c.getString("field"), c.getString("compare"), value);
            filter = filter == null ? one : filter.and(one);
        }
        return filter;
    }
}
