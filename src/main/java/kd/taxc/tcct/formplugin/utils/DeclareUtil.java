/*
 * Static helpers for a tax declaration draft. They clear draft rows for an org and period, and
 * compute fetched amounts by querying configured source tables and summing one field. They also
 * load summary and detail rows, pick the tax items valid for a period, build reduction report rows
 * and parse numeric strings. computeDetailAmount calls buildDetail once per fetch setting and
 * passes the same dataMap and errorMap to every call, so a source row taken by more than one rule
 * is recorded across the whole run. createSbbData deletes the existing report rows for the org,
 * period and declare type before saving the rows it builds.
 */
package kd.taxc.tcct.formplugin.utils;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.dto.RuleTimeFilterDto;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.draft.fi.GetGLBalanceCommonUtil;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.FilterBuilderUtils;
import kd.taxc.bdtaxr.common.util.RuleConfigUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;
import kd.taxc.bdtaxr.common.util.number.DataFormatUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcct.formplugin.constant.TcctConstants;

import org.apache.commons.lang.StringUtils;

public class DeclareUtil {
    private static Log logger = LogFactory.getLog(DeclareUtil.class);

    /**
     * Entity names: DRAFT_TZ_DETAIL is read by getTzDetail, TAXREDUCE_SBB is rewritten by
     * createSbbData, and DRAFT_DATA_DETAIL is cleared by deleteDraftData when a type is given.
     */
    public static final String DRAFT_TZ_DETAIL = "tcct_draft_tz_detail";
    public static final String TAXREDUCE_SBB = "tcct_taxreduce_sbb";
    public static final String DRAFT_DATA_DETAIL = "tcct_draft_data_detail";
    /**
     * Multiplier of -1 that flips the sign of a fetched total whose data direction is not
     * "positive".
     */
    private static BigDecimal reverse = new BigDecimal(-1);

    /**
     * 删除草稿数据
     *
     * @param model
     * @param entryName
     * @param type
     */
    public static void deleteDraftData(EngineModel model, String entryName, String type) {
        // The model's orgId must parse as a long, because the entry and detail deletes filter on
        // the numeric org id; a non-numeric id throws NumberFormatException before anything is
        // deleted.
        String orgId = model.getOrgId();
        Date start = DateUtils.stringToDate(model.getStartDate());
        Date end = DateUtils.stringToDate(model.getEndDate());
        String declareType = model.getDeclareType();

        // The string form of the org id is used only for the rule history delete, while the draft
        // tables are matched on the long form.
        QFilter orgFilter = new QFilter("orgid", QCP.equals, orgId);
        QFilter orgLongFilter = new QFilter("orgid", QCP.equals, Long.parseLong(orgId));
        QFilter skssqqzFilter = new QFilter("skssqq", "=", start)
                .and(new QFilter("skssqz", "=", end));
        QFilter declareQfilter = new QFilter("declaretype", QCP.equals, declareType);
        // When the custom flag excludeManual is true, rows whose datasource is "2" survive the
        // delete; a null or false flag removes every row matching org, exact period and declare
        // type.
        Boolean excludeManual = (Boolean) model.getCustom().get("excludeManual");
        if (excludeManual != null && excludeManual){
            QFilter dataSourceFilter = new QFilter("datasource", QCP.not_equals, "2");
            DeleteServiceHelper.delete(entryName,
                    new QFilter[]{orgLongFilter, skssqqzFilter, declareQfilter,dataSourceFilter});
        }
        else {
            DeleteServiceHelper.delete(entryName,
                    new QFilter[]{orgLongFilter, skssqqzFilter, declareQfilter});
        }

        // Detail rows and rule history are removed only for a non-blank type; history matches on
        // startdate/enddate rather than skssqq/skssqz.
        if (StringUtil.isNotBlank(type)) {
            DeleteServiceHelper.delete(DRAFT_DATA_DETAIL,
                    new QFilter[]{orgLongFilter, skssqqzFilter, new QFilter("type", QCP.equals, type)});
            QFilter startEndFilter = new QFilter("startdate", "=", start).and(new QFilter("enddate", "=", end));
            // 删除历史表
            RuleUtil.deleteRuleHistory(type, declareType, orgFilter, startEndFilter);
        }
    }

    /**
     * 取数配置计算
     *
     * @param serialNo 草稿流水号
     * @param rule 草稿数据
     * @param settings 取数配置
     * @param model 计算信息
     * @param startDate 开始日期
     * @param endDate 结束日期
     * @param entityType 表
     * @param draftType 类型
     * @return 所有金额/计数字段明细数据
     */
    public static Map<String, List<DynamicObject>> computeDetailAmount(String serialNo,
                                                                                 DynamicObject rule,
                                                                                 DynamicObjectCollection settings,
                                                                                 EngineModel model,
                                                                                 String startDate,
                                                                                 String endDate,
                                                                                 String entityType, String draftType,
                                                                                 Map<String, Map<String, Object>> errorMap,
                                                                                 Map<String, String> dataMap) {
        logger.info("取数配置计算开始执行");
        long start = System.currentTimeMillis();
        // Each setting yields exactly one detail object, so the two lists together hold
        // settings.size() entries; an empty settings collection returns both lists empty.
        List<DynamicObject> countList = new ArrayList<>(settings.size());
        List<DynamicObject> amountList = new ArrayList<>(settings.size());
        for (DynamicObject setting : settings) {
            // Detail objects are only built in memory here, never saved, and each is filled by
            // buildDetail before being sorted into a list.
            DynamicObject detailDynamicObject = new DynamicObject(EntityMetadataCache.getDataEntityType(entityType));
            detailDynamicObject.set("taxaccountserialno", serialNo);
            detailDynamicObject.set("type", draftType);
            String itemtype = setting.getString("itemtype");
            detailDynamicObject.set("itemtype", itemtype);
            buildDetail(model, startDate, endDate,
                    setting, detailDynamicObject, rule, dataMap, errorMap);
            // Item types listed in TcctConstants.getRule_sl_types() are counts and go to countList
            // marked "countfield"; every other item type is an amount and goes to amountList
            // marked "amountfield".
            if (TcctConstants.getRule_sl_types().contains(itemtype)) {
                detailDynamicObject.set("filedtype", "countfield");
                countList.add(detailDynamicObject);
            } else {
                detailDynamicObject.set("filedtype", "amountfield");
                amountList.add(detailDynamicObject);
            }
        }
        logger.info("取数配置计算数结束执行，耗时：" + (System.currentTimeMillis() - start) + ":" + (countList.size() + amountList.size()));
        // The caller reads the two lists back under the keys "amountList" and "countList".
        HashMap<String, List<DynamicObject>> map = new HashMap<>(4);
        map.put("amountList", amountList);
        map.put("countList", countList);
        return map;
    }

    /**
     * 取数配置单条数据录入
     *
     * @param model
     * @param startDate
     * @param endDate
     * @param setting
     * @param detailDynamicObject
     */
    public static DynamicObject buildDetail(EngineModel model,
                                            String startDate,
                                            String endDate,
                                            DynamicObject setting,
                                            DynamicObject detailDynamicObject,
                                            DynamicObject rule,
                                            Map<String, String> dataMap,
                                            Map<String, Map<String, Object>> errorMap) {
        // Collects the org, time, condition and invoice-status filters for the ordinary source
        // query; the tdm_finance_main branch builds its own filters and does not use this list.
        List<QFilter> filterList = new ArrayList<>(16);
        // Org and period on the detail come from the model's dates, while the startDate/endDate
        // parameters feed taxperiod and the tdm_finance_main date range.
        Date start = DateUtils.stringToDate(model.getStartDate());
        Date end = DateUtils.stringToDate(model.getEndDate());
        detailDynamicObject.set("orgid", model.getOrgId());
        detailDynamicObject.set("skssqq", start);
        detailDynamicObject.set("skssqz", end);
        DynamicObject amountfield = setting.getDynamicObject("amountfield");
        detailDynamicObject.set("amountfield", amountfield.getLong("id"));
        detailDynamicObject.set("datatype", setting.get("datatype"));
        String datadirection = setting.getString("datadirection");
        detailDynamicObject.set("datadirection", datadirection);
        detailDynamicObject.set("filtercondition", setting.get("filtercondition"));
        // taxperiod is the first seven characters of startDate, so startDate must be at least
        // seven characters long or substring throws.
        detailDynamicObject.set("taxperiod", startDate.substring(0, 7));
        DynamicObject table = setting.getDynamicObject("table");
        detailDynamicObject.set("table", table.getLong("id"));
        String advancedconf = setting.getString("advancedconfjson");
        String amountField = setting.getDynamicObject("amountfield").getString("fieldname");
        String fieldsubname = setting.getDynamicObject("amountfield").getString("fieldsubname");
        // The table's name is preferred as the entity to query, falling back to entityname when
        // name is null.
        String entryName = table.getString("name");
        if (entryName == null) {
            entryName = table.getString("entityname");
        }

        //查询entry
        Map<String, String> fieldMap = RuleConfigUtils.get(table.getLong("id"));
        // The field map names the table's fields by role; when an "orgstate" field is configured,
        // rows are restricted to the model's org id.
        String orgField = fieldMap.get("orgstate");
        if (null != orgField) {
            filterList.add(new QFilter(orgField, QCP.equals, Long.parseLong(model.getOrgId())));
        }
        // A remote service decides from the sub-entity name and advanced config whether this is a
        // beginning/ending balance fetch, which changes both the time filtering and the query used
        // below.
        boolean isBeginOrEnd = (Boolean) DispatchServiceHelper.invokeBizService("taxc", "bdtaxr", "GlBalanceService",
                "financeBeginEnd", new Object[]{fieldsubname, advancedconf});
        if (!isBeginOrEnd) {
            // For non-balance fetches the time condition is set by RuleFilterService, which
            // receives filterList, the period, the advanced config and the field map inside the
            // DTO.
            RuleTimeFilterDto ruleTimeFilterDto = new RuleTimeFilterDto(advancedconf, start, end, filterList, fieldsubname, fieldMap, entryName);
            DispatchServiceHelper.invokeBizService("taxc", "bdtaxr", "RuleFilterService", "setRuleConfigTimeFilter", new Object[]{ruleTimeFilterDto});
        }
        String conditionjson = setting.getString("conditionjson");
        // A blank conditionjson adds no filter, and so does a condition that builds to null.
        if (StringUtils.isNotBlank(conditionjson)) {
            QFilter qFilters = FilterBuilderUtils.buildFilter(conditionjson, entryName);
            if (qFilters != null) {
                filterList.add(qFilters);
            }
        }
        if (entryName.equals("tdm_invoice_output")) {
            //税源采集发票不选作废
            filterList.add(new QFilter("invoicestatus", "in", Lists.newArrayList("0", "3")));
        }
        boolean isEntityField = false;
        String selectField = amountField;
        String selectFieldwithid;
        // When the amount sits on a child entity, the child's id is aliased as id so each row key
        // is per child row; for example entity "a", sub "b", field "amt" selects "b.id as
        // id,b.amt" and reads "b.amt".
        if (!entryName.equals(fieldsubname)) {
            isEntityField = true;
            selectField = fieldsubname + "." + amountField;
            selectFieldwithid = fieldsubname + ".id as id," + fieldsubname + "." + amountField;
        } else {
            selectFieldwithid = "id," + amountField;
        }
        BigDecimal detailTotalAmount = BigDecimal.ZERO;
        DynamicObjectCollection accountingList = null;
        // Finance main data is resolved through tctb_custom_datasource: find the fields flagged as
        // org and date, take the main ids for the org within startDate..endDate inclusive, then
        // read sub-entity rows whose sbbid is among those ids.
        if ("tdm_finance_main".equals(entryName)) {
            QFilter tableid = new QFilter("id", "=", table.getLong("id"));
            QFilter[] filters = new QFilter[]{tableid};
            DynamicObjectCollection collection = QueryServiceHelper.query("tctb_custom_datasource", "name,subname,ischild,entryentity.id,entryentity.fieldname,entryentity.orgstate,entryentity.datastate,entryentity.yearstate,entryentity.monthstate", filters);
            // 查找组织字段与日期字段
            DynamicObject orgstate = null;
            DynamicObject datastate = null;
            // If several entries carry the same flag, the last one in the query result wins.
            for (DynamicObject d : collection) {
                if ("true".equals(d.getString("entryentity.orgstate")))
                    orgstate = d;
                if ("true".equals(d.getString("entryentity.datastate")))
                    datastate = d;
            }
            // Without both an org field and a date field, or with no main rows in range,
            // accountingList stays null and the fetched amount is zero.
            if (orgstate != null && datastate != null) {
                // 添加主体过滤条件
                QFilter orgFilter = new QFilter(orgstate.getString("entryentity.fieldname"), QCP.equals, Long.parseLong(model.getOrgId()));
                // 添加时间过滤条件
                QFilter skssqqFilter = new QFilter(datastate.getString("entryentity.fieldname"), QCP.large_equals, DateUtils.stringToDate(startDate));
                QFilter skssqzFilter = new QFilter(datastate.getString("entryentity.fieldname"), QCP.less_equals, DateUtils.stringToDate(endDate));
                DynamicObjectCollection fidCollection = QueryServiceHelper.query(entryName, "id", new QFilter[]{orgFilter, skssqqFilter, skssqzFilter});
                if (fidCollection != null && fidCollection.size() > 0) {
                    // 查询子表数据
                    List<String> sbbids = new ArrayList<>();
                    for (DynamicObject dynamicObject : fidCollection) {
                        sbbids.add(dynamicObject.getString("id"));
                    }
                    QFilter filter = new QFilter("sbbid", QCP.in, sbbids);
                    // The extra condition is built against the sub-entity here, because that is
                    // the entity actually queried.
                    if (StringUtils.isNotBlank(conditionjson) && StringUtils.isNotBlank(fieldsubname)) {
                        QFilter q = FilterBuilderUtils.buildFilter(conditionjson, fieldsubname);
                        if (q != null) {
                            filter = filter.and(q);
                        }
                    }
                    accountingList = QueryServiceHelper.query(fieldsubname, selectFieldwithid, new QFilter[]{filter});
                }
            }
        } else {
            // Balance fetches go through GetGLBalanceCommonUtil with the model's own period
            // strings; all other tables are queried directly with the collected filters.
            if (isBeginOrEnd) {
                accountingList = GetGLBalanceCommonUtil.queryAccountingList(entryName, selectFieldwithid, advancedconf,
                        amountField, model.getStartDate(), model.getEndDate(), filterList);

            } else {
                accountingList = QueryServiceHelper.query(entryName, selectFieldwithid, filterList.toArray(new QFilter[0]));
            }
        }

        if (accountingList != null && accountingList.size() > 0) {
            for (DynamicObject dynamicObject : accountingList) {
                if (dynamicObject == null) {
                    continue;
                }
                String entryId = dynamicObject.getString("id");

                // The duplicate key joins the rule entity name, the source entity, the sub-entity
                // for child fields, and the row id, so the same row reached through different
                // entities or sub-entities counts as different.
                String ruletype = rule.getDataEntityType().getName();
                String key = ruletype + entryName + entryId;
                if (isEntityField) {
                    key = ruletype + entryName + fieldsubname + entryId;
                }
                String entryIdData = dataMap.get(key);
                // dataMap remembers the last rule name that took each key. When a key is seen
                // again, its errorMap entry collects both names in the "rulelist" set, so three
                // rules on one row leave all three names there.
                if (null != entryIdData) {
                    // 同一条数据被多个规则取到时记录重复信息
                    Map<String, Object> map = errorMap.computeIfAbsent(key, k -> new HashMap<>());
                    map.put("type", rule.getDataEntityType().getName());
                    map.put("field", rule.getDataEntityType().getName());
                    Set<String> set = (Set<String>) map.computeIfAbsent("rulelist", k -> new HashSet<>());
                    set.add(entryIdData);
                    set.add(rule.getString("name"));

                }
                // Overwritten on every hit, so a later rule replaces the earlier name in dataMap
                // while errorMap keeps the history.
                dataMap.put(key, rule.getString("name"));

                // The finance main and balance paths read the bare amount field name; the direct
                // query reads selectField, which carries the sub-entity prefix for child fields.
                detailTotalAmount = detailTotalAmount.add(getAbsAmount(setting, entryName.equals("tdm_finance_main") || isBeginOrEnd ? amountField : selectField, dynamicObject));
            }
        }
        // Any direction other than "positive", including null, negates the total; rows 100 and -30
        // with absolute on give 130, or -130 for a non-positive direction.
        if (!"positive".equals(datadirection)) {
            detailTotalAmount = detailTotalAmount.multiply(reverse);
        }
        detailDynamicObject.set("fetchamount", detailTotalAmount);
        detailDynamicObject.set("absolute", setting.getString("absolute"));
        return detailDynamicObject;
    }

    /**
     * 获取时间区间内所有月份
     *
     * @param lessMonth
     * @param largeMonth
     * @return 月份列表
     */
    public static List<String> getDiffMonth(String lessMonth, String largeMonth) {
        // Returns every month number from lessMonth to largeMonth inclusive as two-digit strings,
        // e.g. "3" and "11" give "03" through "11"; a lower bound above the upper bound yields an
        // empty list and non-numeric input throws NumberFormatException.
        Integer lessMonthValue = Integer.valueOf(lessMonth);
        Integer largeMonthValue = Integer.valueOf(largeMonth);
        ArrayList<String> months = new ArrayList<>();

        for (int i = lessMonthValue; i <= largeMonthValue; i++) {
            if (i < 10) {
                months.add("0" + i);
            } else {
                months.add(String.valueOf(i));
            }
        }
        return months;
    }

    public static BigDecimal getAbsAmount(DynamicObject setting, String amountField, DynamicObject dynamicObject) {
        BigDecimal amount;
        // With the setting's absolute flag set, each row's amount is taken as its magnitude before
        // summing; otherwise the signed value is used.
        if (Boolean.TRUE.equals(setting.getBoolean("absolute"))) {
            amount = dynamicObject.getBigDecimal(amountField).abs();
        } else {
            amount = dynamicObject.getBigDecimal(amountField);
        }
        return amount;
    }

    public static DynamicObject[] getSummary(Map<String, Object> customParams, String serialno, String entityName) {
        // customParams must hold "orgid", "startDate" and "endDate" as strings. All fields of
        // entityName are loaded for that org, the exact period and serialno, ordered by tax period
        // and then tax item number.
        QFilter orgFilter = new QFilter("orgid", QCP.equals, Long.parseLong((String) customParams.get("orgid")));
        Date skssqq = DateUtils.stringToDate((String) customParams.get("startDate"));
        Date skssqz = DateUtils.stringToDate((String) customParams.get("endDate"));
        QFilter skssqqzFilter = new QFilter("skssqq", "=", skssqq).and(new QFilter("skssqz", "=", skssqz));
        QFilter serialnoFilter = new QFilter("serialno", QCP.equals, serialno);
        return BusinessDataServiceHelper.load(entityName, MetadataUtil.getAllFieldString(entityName),
                new QFilter[]{orgFilter, skssqqzFilter, serialnoFilter},"taxperiod asc,taxitem.number asc");
    }

    public static DynamicObject[] getTzDetail(Map<String, Object> customParams, String serialno) {
        // Same org and period match as getSummary, but on the tz detail entity, keyed by
        // taxaccountserialno and without ordering.
        QFilter orgFilter = new QFilter("orgid", QCP.equals, Long.parseLong((String) customParams.get("orgid")));
        Date skssqq = DateUtils.stringToDate((String) customParams.get("startDate"));
        Date skssqz = DateUtils.stringToDate((String) customParams.get("endDate"));
        QFilter skssqqzFilter = new QFilter("skssqq", "=", skssqq).and(new QFilter("skssqz", "=", skssqz));
        QFilter serialnoFilter = new QFilter("taxaccountserialno", QCP.equals, serialno);
        return BusinessDataServiceHelper.load(DRAFT_TZ_DETAIL, MetadataUtil.getAllFieldString(DRAFT_TZ_DETAIL),
                new QFilter[]{orgFilter, skssqqzFilter, serialnoFilter});
    }

    public static BigDecimal formatRate(String rate) {
        // A rate containing "%" has its last character dropped and is divided by 100, e.g. "13%"
        // gives 0.13; division by 100 always terminates, so no rounding mode is needed. Other
        // strings go through DataFormatUtils.formatMicrometer before parsing.
        if (rate.contains("%")) {
            String substring = rate.substring(0, rate.length() - 1);
            return new BigDecimal(substring).divide(new BigDecimal(100));
        } else {
            return new BigDecimal(DataFormatUtils.formatMicrometer(rate));
        }
    }

    /**
     * @param orgId     组织ID
     * @param startDate 所属期-起
     * @param endDate   所属期-止
     */
    public static List<DynamicObject> getValidTaxItem(String orgId, Date startDate, Date endDate) {
        // 获取有效的税目
        // 获取税目卡片
        DynamicObject taxCard = getTaxCard(orgId);
        // An org without a tax card gets an empty list.
        if (taxCard != null) {
            // 判断税目是否过期
            return taxCard.getDynamicObjectCollection("xfsentity").stream().filter(element -> {
                // Entries without a start date are never valid.
                if (element.get("xfsstartdate") == null) {
                    return false;
                }
                Date effectivedate = element.getDate("xfsstartdate");
                Date expirydate = element.getDate("xfsenddate");
                // 过期
                boolean outOfPeriod = (effectivedate.before(startDate) && expirydate != null && expirydate.before(startDate)) || effectivedate.after(endDate);
                return !outOfPeriod;
            }).collect(Collectors.toList());
        }
        return new ArrayList<>(0);
    }

    public static DynamicObject getTaxCard(String orgId) {
        // The card is returned only when the org has the feature enabled and the query succeeds
        // with data; only the first record is used, and in every other case the result is null.
        Boolean xfsEnable = TaxcMainDataServiceHelper.isTaxcMainXfsEnableByOrgId(Long.parseLong(orgId)).getData();
        if (xfsEnable) {
            TaxResult<List<DynamicObject>> result = TaxcMainDataServiceHelper.queryTaxcMainXfsByOrgId(Collections.singletonList(Long.parseLong(orgId)));
            if (result.isSuccess() && EmptyCheckUtils.isNotEmpty(result.getData())) {
                return result.getData().get(0);
            }
        }
        return null;
    }

    public static void createSbbData(String declaretype, String orgid, String skssqq, String skssqz) {
        // 查询汇总表
        QFilter orgFilter = new QFilter("orgid", QCP.equals, Long.parseLong(orgid));
        QFilter skssqqzFilter = new QFilter("skssqq", "=", DateUtils.stringToDate(skssqq))
                .and(new QFilter("skssqz", "=", DateUtils.stringToDate(skssqz)));
        QFilter declareQfilter = new QFilter("declaretype", QCP.equals, declaretype);
        // Reduction summaries for the org, period and declare type are grouped by tax item id and
        // deduction type id, joined with "_", so each pair becomes one report row.
        List<DynamicObject> summaryList = Arrays.asList(BusinessDataServiceHelper.load("tcct_draft_reduct_summary", "id,taxitem,deductiontype,reductamount,reductcount,reducttaxcount",
                new QFilter[]{orgFilter, declareQfilter, skssqqzFilter}));
        List<DynamicObject> reductionList = new ArrayList<>();
        Map<String, List<DynamicObject>> groups = summaryList.stream().collect(Collectors.groupingBy(element -> element.getString("taxitem.id") + "_" + element.getString("deductiontype.id")));
        int row = 1;
        // The old report rows are deleted before the new ones are built; with no summaries the
        // delete still runs and an empty array is saved.
        DeleteServiceHelper.delete(TAXREDUCE_SBB, new QFilter[]{orgFilter, skssqqzFilter, declareQfilter});
        for (Map.Entry<String, List<DynamicObject>> entry : groups.entrySet()) {
            List<DynamicObject> value = entry.getValue();
            if (value.size() > 0) {
                MainEntityType entityType = EntityMetadataCache.getDataEntityType(TAXREDUCE_SBB);
                DynamicObject reductionData = new DynamicObject(entityType);
                reductionData.set("orgid", Long.valueOf(orgid));
                reductionData.set("skssqq", DateUtils.stringToDate(skssqq));
                reductionData.set("skssqz", DateUtils.stringToDate(skssqz));
                // Tax item and deduction type come from the first summary in the group, while the
                // three quantities are summed over the whole group.
                DynamicObject summary = value.get(0);
                DynamicObject taxitem = summary.getDynamicObject("taxitem");
                DynamicObject deductiontype = summary.getDynamicObject("deductiontype");
                reductionData.set("taxitem", taxitem);
                reductionData.set("deductiontype", deductiontype);
                reductionData.set("declaretype", declaretype);
                reductionData.set("taxitemname", taxitem.get("name"));
                // A blank rate counts as zero, as on the draft tabs.
                reductionData.set("cjdl", StringUtil.isBlank(taxitem.getString("proportionaltaxrate")) ? BigDecimal.ZERO : formatRate(taxitem.getString("proportionaltaxrate")));
                reductionData.set("clde", StringUtil.isBlank(taxitem.getString("quotataxrate")) ? BigDecimal.ZERO : formatRate(taxitem.getString("quotataxrate")));
                reductionData.set("deductionnumber", deductiontype.get("number"));
                reductionData.set("deductionname", deductiontype.get("name"));
                BigDecimal reductamount = BigDecimal.ZERO;
                BigDecimal reductcount = BigDecimal.ZERO;
                BigDecimal reducttaxcount = BigDecimal.ZERO;
                for (DynamicObject object : value) {
                    reductamount = reductamount.add(object.getBigDecimal("reductamount"));
                    reductcount = reductcount.add(object.getBigDecimal("reductcount"));
                    reducttaxcount = reducttaxcount.add(object.getBigDecimal("reducttaxcount"));
                }
                // Amounts and tax are rounded to two places half-up, e.g. 10.005 plus 1 gives
                // 11.01. The count is converted to long, which drops any fraction.
                reductionData.set("reductamount", reductamount.setScale(2, BigDecimal.ROUND_HALF_UP));
                reductionData.set("reductcount", reductcount.longValue());
                reductionData.set("reducttaxcount", reducttaxcount.setScale(2, BigDecimal.ROUND_HALF_UP));
                // ewbhxh numbers rows from 1 in the iteration order of the grouping map, so which
                // group gets which number is not fixed by the data.
                reductionData.set("ewbhxh", String.valueOf(row));
                row++;
                reductionList.add(reductionData);
            }
        }
        SaveServiceHelper.save(reductionList.toArray(new DynamicObject[0]));
    }

    public static BigDecimal nolinkBigDecimal(String s) {
        // Blank input counts as zero. Otherwise the literal "<nolink>" text and thousands
        // separators are stripped before parsing, so "1,234.5" becomes 1234.5; anything else
        // non-numeric throws NumberFormatException.
        if (StringUtils.isBlank(s)) {
            return BigDecimal.ZERO;
        }
        s = s.replace("<nolink>", "");
        s = s.replace(",", "");
        return new BigDecimal(s);
    }
    public static String formatNumeric(String s) {
        // Does the same stripping as nolinkBigDecimal but keeps the text; blank input, including
        // null, is returned unchanged.
        if (StringUtils.isBlank(s)) {
            return s;
        }
        s = s.replace("<nolink>", "");
        s = s.replace(",", "");
        return s;
    }


    /**
     * 校验字符串是否为数字类型
     *
     * @param s 目标字符串
     * @return 判断结果
     */
    public static boolean isNumeric(String s) {
        if (StringUtils.isBlank(s)) {
            return false;
        }
        // A trailing dot is rejected up front because split drops trailing empty strings, so "12."
        // would otherwise split to ["12"] and pass.
        if (s.endsWith(".")){
            return false;
        }
        String ss = s;
        // One leading minus is allowed. "-12.5" becomes "12.5", splits into "12" and "5", and
        // passes, while "1.2.3" has three parts and fails.
        if (s.startsWith("-")) {
            ss = s.substring(1);
        }
        final String[] split = ss.split("\\.");
        if (split.length >2) {
            return false;
        }
        return Stream.of(split).allMatch(StringUtil::isNumeric);
    }
}
