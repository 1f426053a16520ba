/*
 * Rebuilds the draft data of one or all rule categories for the period and org in an EngineModel.
 * For each category it deletes the old drafts and loads the org's enabled rules for the declare
 * type's tax items. Each rule's detail rows are computed by DeclareUtil and saved at once, then
 * summed by item type into one summary row. The summaries are saved together after the loop, and a
 * history record of the rules follows. The model supplies the org id, the start and end dates as
 * date strings and the declare type.
 */
package kd.taxc.tcct.formplugin.engine;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcct.formplugin.constant.TcctConstants;
import kd.taxc.tcct.formplugin.utils.DeclareUtil;
import kd.taxc.tcct.formplugin.utils.RuleUtil;

/**
 * 取数引擎：按组织启用的取数规则计算所属期的底稿数据。每条规则生成取数明细与一行汇总
 * (datasource "1")，两者以流水号(规则编码-所属期)关联，并记录所用规则的历史。
 */
public class EngineUtils {

    /**
     * Entity name used both to load the rules and to list all of their fields through
     * MetadataUtil.
     */
    public static final String RULE_ENTITY = "tcct_rule_default";

    /**
     * Both maps are filled only in the static block below and only read afterwards; SUMMARY_ENTITY
     * maps a category to its summary entity and TAB_TYPE maps a lowercase tab key to that
     * category.
     */
    private static final Map<String, String> SUMMARY_ENTITY = new HashMap<>(4);
    private static final Map<String, String> TAB_TYPE = new HashMap<>(4);

    static {
        SUMMARY_ENTITY.put("INCOME", "tcct_draft_income_summary");
        SUMMARY_ENTITY.put("DEDUCT", "tcct_draft_deduct_summary");
        SUMMARY_ENTITY.put("RELIEFS", "tcct_draft_reduct_summary");
        TAB_TYPE.put("income", "INCOME");
        TAB_TYPE.put("deduct", "DEDUCT");
        TAB_TYPE.put("reliefs", "RELIEFS");
    }

    /** 运行全部规则分类 */
    public static void execute(RequestContext ctx, EngineModel model) {
        // Categories run one after another, and each deletes and rebuilds only its own drafts, so
        // the order does not change the result.
        for (String type : Arrays.asList("INCOME", "DEDUCT", "RELIEFS")) {
            executeType(model, type);
        }
    }

    /** 只运行页签对应的规则分类：income、deduct、reliefs；prepay 没有取数规则 */
    public static void execute(RequestContext ctx, EngineModel model, String tab) {
        // Any tab key missing from TAB_TYPE gives null, and then nothing is deleted or rebuilt.
        String type = TAB_TYPE.get(tab);
        if (type != null) {
            executeType(model, type);
        }
    }

    private static void executeType(EngineModel model, String type) {
        String summaryEntity = SUMMARY_ENTITY.get(type);
        // Old drafts are removed before recomputing so a rerun does not duplicate rows; they are
        // removed even when no rules load, which leaves the category empty.
        DeclareUtil.deleteDraftData(model, summaryEntity, type);
        // Rules come back in ascending number order, which fixes the order of summaries and of the
        // history data.
        List<DynamicObject> rules = loadRules(model, type);
        // errorMap and dataMap are created once per category and handed to every rule's
        // computeDetailAmount call in this loop.
        Map<String, Map<String, Object>> errorMap = new HashMap<>(16);
        Map<String, String> dataMap = new HashMap<>(16);
        List<DynamicObject> summaries = new ArrayList<>(rules.size());
        for (DynamicObject rule : rules) {
            // The serial number is the rule number, a hyphen and the first seven characters of the
            // start date with hyphens removed, so a yyyy-MM-dd start gives number-yyyyMM; a start
            // date shorter than seven characters makes substring throw.
            String serialNo = rule.getString("number") + "-" + model.getStartDate().substring(0, 7).replace("-", "");
            Map<String, List<DynamicObject>> details = DeclareUtil.computeDetailAmount(serialNo, rule,
                    rule.getDynamicObjectCollection("entryentity"), model, model.getStartDate(), model.getEndDate(),
                    DeclareUtil.DRAFT_DATA_DETAIL, type, errorMap, dataMap);
            // Both the amountList and countList keys must be present, because a null list makes
            // the ArrayList constructor or addAll throw.
            List<DynamicObject> all = new ArrayList<>(details.get("amountList"));
            all.addAll(details.get("countList"));
            // Details of each rule are saved before its summary is built, while summaries wait for
            // the end of the loop.
            SaveServiceHelper.save(all.toArray(new DynamicObject[0]));
            // The sums cover amount and count details together, keyed by item type, so
            // buildSummary picks out the types it needs.
            summaries.add(buildSummary(model, type, summaryEntity, serialNo, rule, sumByItemType(all)));
        }
        SaveServiceHelper.save(summaries.toArray(new DynamicObject[0]));
        saveHistory(model, type, rules);
    }

    /** 组织启用的规则中，税目属于当前申报类别的规则 */
    private static List<DynamicObject> loadRules(EngineModel model, String type) {
        // The org id must parse as a long, otherwise NumberFormatException ends the run after the
        // delete has already happened.
        QFilter orgFilter = new QFilter("org", QCP.equals, Long.parseLong(model.getOrgId()));
        QFilter typeFilter = new QFilter("type", QCP.equals, type);
        QFilter enableFilter = new QFilter("enable", QCP.equals, "1");
        // Only the declare type xfsjypf selects the PF tax items; any other value, null included,
        // selects the SC items.
        List<String> taxItems = "xfsjypf".equals(model.getDeclareType())
                ? TcctConstants.getTaxItemPFList() : TcctConstants.getTaxItemSCList();
        QFilter taxItemFilter = new QFilter("taxitem.number", QCP.in, taxItems);
        // Copied into an ArrayList so the result is a mutable list.
        return new ArrayList<>(Arrays.asList(BusinessDataServiceHelper.load(RULE_ENTITY, MetadataUtil.getAllFieldString(RULE_ENTITY),
                new QFilter[]{orgFilter, typeFilter, enableFilter, taxItemFilter}, "number asc")));
    }

    /**
     * Sums fetchamount per itemtype: two sale_amount details of 100 and 50 give sale_amount=150.
     * Every fetchamount must be non-null, since Map.merge rejects a null value.
     */
    private static Map<String, BigDecimal> sumByItemType(List<DynamicObject> details) {
        Map<String, BigDecimal> sums = new HashMap<>(8);
        for (DynamicObject detail : details) {
            sums.merge(detail.getString("itemtype"), detail.getBigDecimal("fetchamount"), BigDecimal::add);
        }
        return sums;
    }

    /**
     * Fills the fields common to all categories and then the category's own amounts; a type that
     * is neither INCOME nor DEDUCT is treated as a relief.
     */
    private static DynamicObject buildSummary(EngineModel model, String type, String summaryEntity, String serialNo,
                                              DynamicObject rule, Map<String, BigDecimal> sums) {
        DynamicObject summary = BusinessDataServiceHelper.newDynamicObject(summaryEntity);
        summary.set("orgid", Long.parseLong(model.getOrgId()));
        summary.set("skssqq", DateUtils.stringToDate(model.getStartDate()));
        summary.set("skssqz", DateUtils.stringToDate(model.getEndDate()));
        summary.set("declaretype", model.getDeclareType());
        summary.set("serialno", serialNo);
        summary.set("businessname", rule.getString("name"));
        // taxperiod keeps the yyyy-MM part of the start date.
        summary.set("taxperiod", model.getStartDate().substring(0, 7));
        summary.set("datasource", "1");
        DynamicObject taxitem = rule.getDynamicObject("taxitem");
        summary.set("taxitem", taxitem);
        summary.set("taxpoint", rule.get("taxpoint"));
        // Both rates come from the rule's tax item and fall back to zero when the item or the
        // field is empty.
        BigDecimal rate = rate(taxitem, "proportionaltaxrate");
        BigDecimal quota = rate(taxitem, "quotataxrate");
        if ("INCOME".equals(type)) {
            BigDecimal amount = sums.getOrDefault("sale_amount", BigDecimal.ZERO);
            BigDecimal count = sums.getOrDefault("sale_quantity", BigDecimal.ZERO);
            summary.set("taxamount", amount);
            summary.set("salecount", count);
            // Tax is the proportional rate times the amount plus the quota rate times the count:
            // rate 0.56, amount 1000, quota 0.003, count 200 give 560 + 0.600 = 560.60 after
            // HALF_UP to two places.
            summary.set("paytaxcount", rate.multiply(amount).add(quota.multiply(count)).setScale(2, RoundingMode.HALF_UP));
        } else if ("DEDUCT".equals(type)) {
            // Deductions use only the proportional rate; the quota rate is ignored here.
            BigDecimal wgdqkcmj = sums.getOrDefault("diff_dqzykcwg", BigDecimal.ZERO);
            BigDecimal wtdqkcynsk = sums.getOrDefault("diff_dqzykcwtjg", BigDecimal.ZERO);
            // The purchased-goods deductible tax is the deductible purchase price times the rate:
            // 1000 at 0.3 gives 300.
            BigDecimal wgdqkcynsk = wgdqkcmj.multiply(rate);
            summary.set("wgdqgjmj", sums.getOrDefault("diff_dqgjys", BigDecimal.ZERO));
            summary.set("wgdqkcmj", wgdqkcmj);
            summary.set("wtdqshyjnsk", sums.getOrDefault("diff_dqshwtjg", BigDecimal.ZERO));
            summary.set("wtdqkcynsk", wtdqkcynsk);
            summary.set("wgdqkcynsk", wgdqkcynsk.setScale(2, RoundingMode.HALF_UP));
            // The total adds the unrounded product to the entrusted deductible tax and rounds
            // once: 300 plus 50 gives 350.00, so it can differ by a cent from adding the two
            // stored rounded fields.
            summary.set("deducttaxcount", wtdqkcynsk.add(wgdqkcynsk).setScale(2, RoundingMode.HALF_UP));
        } else {
            BigDecimal amount = sums.getOrDefault("reduction_amount", BigDecimal.ZERO);
            BigDecimal count = sums.getOrDefault("reduction_quantity", BigDecimal.ZERO);
            summary.set("deductiontype", rule.get("deductiontype"));
            summary.set("reductamount", amount);
            summary.set("reductcount", count);
            // Same formula as income: relief amount times the proportional rate plus relief count
            // times the quota rate.
            summary.set("reducttaxcount", rate.multiply(amount).add(quota.multiply(count)).setScale(2, RoundingMode.HALF_UP));
        }
        return summary;
    }

    /** 比例税率"56%"为0.56，定额税率按数值；空为零 */
    private static BigDecimal rate(DynamicObject taxitem, String field) {
        String rate = taxitem == null ? null : taxitem.getString(field);
        if (StringUtil.isBlank(rate)) {
            return BigDecimal.ZERO;
        }
        // Only the proportional field goes through DeclareUtil.formatRate; the quota rate is
        // parsed as a plain number, so a non-numeric value throws NumberFormatException.
        return "proportionaltaxrate".equals(field) ? DeclareUtil.formatRate(rate) : new BigDecimal(rate);
    }

    private static void saveHistory(EngineModel model, String type, List<DynamicObject> rules) {
        // A category without rules writes no history record.
        if (rules.isEmpty()) {
            return;
        }
        DynamicObject history = BusinessDataServiceHelper.newDynamicObject(RuleUtil.HISTORY_ENTITY);
        history.set("orgid", model.getOrgId());
        history.set("startdate", DateUtils.stringToDate(model.getStartDate()));
        history.set("enddate", DateUtils.stringToDate(model.getEndDate()));
        // For type INCOME and declare type xfs this gives tcct_rule_income_xfs, the key
        // RuleUtil.deleteRuleHistory uses to remove it.
        history.set("historytype", RuleUtil.getHistoryRuleType(type, model.getDeclareType()));
        // 历史页按 ruletype 显示规则分类
        JSONArray data = JSON.parseArray(SerializationUtils.toJsonString(rules));
        // Each element is cast to JSONObject, so the serialized rules must form an array of
        // objects.
        for (Object rule : data) {
            ((JSONObject) rule).put("ruletype", type);
        }
        history.set("data", data.toJSONString());
        // The single record is saved through the array form of save.
        SaveServiceHelper.save(Collections.singletonList(history).toArray(new DynamicObject[0]));
    }
}
