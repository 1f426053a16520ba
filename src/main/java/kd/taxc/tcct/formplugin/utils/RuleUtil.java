/*
 * Names and deletes the rule history records that EngineUtils writes, keyed by a history type
 * built from rule category and declare type.
 */
package kd.taxc.tcct.formplugin.utils;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * 取数规则历史：引擎每次运行时记录所用规则，按组织、所属期与历史类型保存。
 */
public class RuleUtil {

    /** 基础资料历史表 */
    public static final String HISTORY_ENTITY = "bdtaxr_basedata_history";

    /**
     * @param ruleType     规则分类 INCOME、DEDUCT、RELIEFS
     * @param templateType 申报类别 xfs、xfsjypf
     * @return 历史类型
     */
    public static String getHistoryRuleType(String ruleType, String templateType) {
        // Category INCOME with declare type xfs gives tcct_rule_income_xfs; the category is
        // lowercased and the declare type used as given.
        return "tcct_rule_" + ruleType.toLowerCase() + "_" + templateType;
    }

    public static void deleteRuleHistory(String ruleType, String templateType, QFilter orgFilter, QFilter startEndFilter) {
        // The caller's org and period filters decide which records go; this method only adds the
        // history type condition.
        QFilter typeFilter = new QFilter("historytype", "=", getHistoryRuleType(ruleType, templateType));
        DeleteServiceHelper.delete(HISTORY_ENTITY, new QFilter[]{orgFilter, startEndFilter, typeFilter});
    }
}
