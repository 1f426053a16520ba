/*
 * Builds a per-tax-item summary of the four draft summary entities for the model's org, period and
 * declare type, and hands it over through the page cache. runEngine loads each entity in turn,
 * adds its tax amount field into one row per tax item id, and stores the rows as a JSON array
 * under the key summary. deleteData clears that cache entry.
 */
package kd.taxc.tcct.formplugin.onekeygenerate.engine;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * 底稿汇总：按税目汇总四张底稿，应纳税额(ynse)、扣除税额合计(kcsehj)、减免税额(jmse)、预缴税额(yjse)，
 * 以 JSON 放入页面缓存的大对象 summary，供草稿编辑页的 updateSummary 读取。
 */
public class DraftSummaryEngine {

    /**
     * Page cache key shared by runEngine, deleteData and the reader of the summary.
     */
    public static final String SUMMARY = "summary";

    public void deleteData(EngineModel model) {
        // Putting null clears the cached summary.
        model.getPageCache().putBigObject(SUMMARY, null);
    }

    public void runEngine(EngineModel model) {
        // Rows are keyed by tax item id in first-seen order, so items found in the income drafts
        // come first, then new ones from deduct, reduct and prepay.
        Map<Object, Map<String, Object>> rows = new LinkedHashMap<>();
        sum(model, "tcct_draft_income_summary", "paytaxcount", "ynse", rows);
        sum(model, "tcct_draft_deduct_summary", "deducttaxcount", "kcsehj", rows);
        sum(model, "tcct_draft_reduct_summary", "reducttaxcount", "jmse", rows);
        // The prepay entity's field has the same name as the output key, yjse.
        sum(model, "tcct_draft_prepay_summary", "yjse", "yjse", rows);
        List<Map<String, Object>> summary = new ArrayList<>(rows.values());
        model.getPageCache().putBigObject(SUMMARY, JSON.toJSONString(summary));
    }

    private void sum(EngineModel model, String entity, String field, String key, Map<Object, Map<String, Object>> rows) {
        QFilter orgFilter = new QFilter("orgid", QCP.equals, Long.parseLong(model.getOrgId()));
        // Only summaries whose period start and end both equal the model's dates match; a summary
        // covering another span is left out.
        QFilter periodFilter = new QFilter("skssqq", QCP.equals, DateUtils.stringToDate(model.getStartDate()))
                .and(new QFilter("skssqz", QCP.equals, DateUtils.stringToDate(model.getEndDate())));
        QFilter typeFilter = new QFilter("declaretype", QCP.equals, model.getDeclareType());
        // Only the tax item and the one amount field are loaded, ordered by tax item number.
        DynamicObject[] summaries = BusinessDataServiceHelper.load(entity, "taxitem," + field,
                new QFilter[]{orgFilter, periodFilter, typeFilter}, "taxitem.number asc");
        for (DynamicObject summary : summaries) {
            Object taxitem = summary.get("taxitem_id");
            // Summaries without a tax item are skipped and add to no row.
            if (taxitem == null) {
                continue;
            }
            // A new row starts every key at zero, so an item found in only one entity still shows
            // zero for the other three.
            Map<String, Object> row = rows.computeIfAbsent(taxitem, k -> newRow(k));
            // Values add up per item: two income summaries of 100 and 20 for one tax item give
            // ynse 120. The field value must be non-null for BigDecimal.add.
            row.put(key, ((BigDecimal) row.get(key)).add(summary.getBigDecimal(field)));
        }
    }

    /**
     * Rows keep insertion order, so the JSON lists taxitem, ynse, kcsehj, jmse and yjse in that
     * order.
     */
    private static Map<String, Object> newRow(Object taxitem) {
        Map<String, Object> row = new LinkedHashMap<>(8);
        row.put("taxitem", taxitem);
        row.put("ynse", BigDecimal.ZERO);
        row.put("kcsehj", BigDecimal.ZERO);
        row.put("jmse", BigDecimal.ZERO);
        row.put("yjse", BigDecimal.ZERO);
        return row;
    }
}
