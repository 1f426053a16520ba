/*
 * Backs the income tab of a consumption-tax draft: it fills the income entry grid from saved
 * income summary records that match an organisation, a tax period range and a declaration type,
 * and writes the grid back to those records on save. showData stores the org, period bounds and
 * declaration type in the page cache, and saveClick later reads them from the cache it is handed,
 * so showData must run first. Editing an amount or quantity recomputes the row's tax payable.
 * Clicking either figure opens an adjustment dialog, whose return triggers a recalculation of the
 * stored summaries and a rerun of the draft summary engine.
 */
package kd.taxc.tcct.formplugin.draft;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.field.FieldEdit;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcct.formplugin.onekeygenerate.engine.DraftSummaryEngine;
import kd.taxc.tcct.formplugin.utils.DeclareUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * Income-tab draft plugin whose entry grid and summary entity are both keyed by the constants
 * below; the abstract parent supplies the shared draft flow.
 */
public class SaleIncomeDraftPlugin extends AbstractTcctDraftPlugin {
    /**
     * Entry grid key; it equals currentTabName() plus "entry", which copyEntryRow relies on.
     */
    private static final String ENTRYENTITY = "incomeentry";
    //收入汇总表
    public static final String DRAFT_INCOME_SUMMARY = "tcct_draft_income_summary";
    public static final String SKSSQQ = "skssqq";
    public static final String SKSSQZ = "skssqz";
    private static final String ORG_ID = "orgid";
    /**
     * Display placeholder used by packageData for rate columns whose tax item has no value.
     */
    public static final String FORMAT_VALUE = "——";
    public static final String SALECOUNT = "salecount";
    public static final String SERIALNO = "serialno";
    public static final String TAXAMOUNT = "taxamount";
    public static final String TAXPOINT = "taxpoint";
    public static final String PAYTAXCOUNT = "paytaxcount";
    public static final String BUSINESSNAME = "businessname";

    @Override
    public void initialize() {
        //收入分录
        EntryGrid entryGrid = this.getControl(ENTRYENTITY);
        //超链接监听
        entryGrid.addHyperClickListener(this);
        // Hooks packageData so each grid cell's display text can be overridden before rendering.
        entryGrid.addPackageDataListener(this::packageData);

    }

    /**
     * Overrides only the displayed text, not the model value: the proportional rate, quota rate
     * and quota unit columns show the placeholder when the row's tax item has that attribute
     * blank. Every other column renders normally.
     */
    public void packageData(PackageDataEvent e) {
        FieldEdit fieldEdit = (FieldEdit) e.getSource();
        String key = fieldEdit.getKey();
        DynamicObject rowData = e.getRowData();
        if ("proportionaltaxrate".equals(key) && StringUtils.isBlank(rowData.getString("taxitem.proportionaltaxrate"))) {
            e.setFormatValue(FORMAT_VALUE);
        } else if ("quotataxrate".equals(key) && StringUtils.isBlank(rowData.getString("taxitem.quotataxrate"))) {
            e.setFormatValue(FORMAT_VALUE);
        } else if ("quotaunit".equals(key) && StringUtils.isBlank(rowData.getString("taxitem.quotaunit"))) {
            e.setFormatValue(FORMAT_VALUE);
        }

    }

    @Override
    public void showData(boolean isNew) {
        FormShowParameter showParameter = getView().getFormShowParameter();
        Map<String, Object> customParams = showParameter.getCustomParams();
        // Parameters are cast to String; orgId is later passed to Long.parseLong, so a missing or
        // non-numeric org id throws there.
        String orgId = (String) customParams.get(ORG_ID);
        String startDate = (String) customParams.get(SKSSQQ);
        String endDate = (String) customParams.get(SKSSQZ);
        String declareType = (String) customParams.get("declaretype");
        // Falls back to the "templatetype" parameter when no declaration type was passed.
        if (StringUtils.isBlank(declareType)) {
            declareType = (String) getView().getFormShowParameter().getCustomParam("templatetype");
        }

        //业务主体
        this.getPageCache().put(ORG_ID, orgId);
        //税款所属期起
        this.getPageCache().put(SKSSQQ, startDate);
        //税款所属期止
        this.getPageCache().put(SKSSQZ, endDate);
        //申报类型
        this.getPageCache().put("declaretype", declareType);

        // The same values are mirrored into the parent view's cache only when this form is hosted
        // inside another view.
        IFormView parentView = getView().getParentView();
        if (parentView != null) {
            parentView.getPageCache().put(ORG_ID, orgId);
            //税款所属期起
            parentView.getPageCache().put(SKSSQQ, startDate);
            //税款所属期止
            parentView.getPageCache().put(SKSSQZ, endDate);
            //申报类型
            parentView.getPageCache().put("declaretype", declareType);
        }

        // When no draft rule data exists yet, the draft rows are built first so the summary query
        // below has records to return.
        boolean existsRuleData = existsDraftRuleData();
        if (!existsRuleData) {
            //未生成取数规则
            buildDraftData();
        }

        //查询所有草稿规则汇总数据
        QFilter declareTypeQfilter = new QFilter("declaretype", QCP.equals, declareType);
        QFilter orgFilter = new QFilter(ORG_ID, QCP.equals, Long.parseLong(orgId));
        //税款所属期
        Date skssqq = DateUtils.stringToDate((String) customParams.get(SKSSQQ));
        Date skssqz = DateUtils.stringToDate((String) customParams.get(SKSSQZ));
        // Summaries must match both period bounds exactly, not merely fall inside the range.
        QFilter skssqqzFilter = new QFilter(SKSSQQ, QCP.equals, skssqq).and(new QFilter(SKSSQZ, QCP.equals, skssqz));

        IDataModel model = getModel();
        // The grid is cleared first so repeated calls to showData replace the rows instead of
        // appending to them.
        model.deleteEntryData(ENTRYENTITY);

        // Ordering by tax period, then tax item number, groups the grid rows month by month.
        DynamicObject[] genericObjects = BusinessDataServiceHelper.load(DRAFT_INCOME_SUMMARY, MetadataUtil.getAllFieldString(DRAFT_INCOME_SUMMARY),
                new QFilter[]{orgFilter, skssqqzFilter, declareTypeQfilter}, "taxperiod asc,taxitem.number asc");

        if (genericObjects.length > 0) {
            // Brackets the bulk fill; the stored paytaxcount is copied as-is below rather than
            // recomputed from amount and quantity.
            model.beginInit();
            model.batchCreateNewEntryRow(ENTRYENTITY, genericObjects.length);
            int rowIndex = 0;
            for (DynamicObject dynamicObject : genericObjects) {
                model.setValue(SERIALNO, dynamicObject.get(SERIALNO), rowIndex);
                model.setValue("taxitem", dynamicObject.get("taxitem"), rowIndex);
                model.setValue(BUSINESSNAME, dynamicObject.get(BUSINESSNAME), rowIndex);
                String taxperiod = dynamicObject.getString("taxperiod");
                if (StringUtils.isNotBlank(taxperiod)) {
                    // Summaries store the period as a "yyyy-MM" string, while the grid column
                    // holds a date.
                    model.setValue("taxperiod", DateUtils.stringToDate(taxperiod, "yyyy-MM"), rowIndex);
                }
                DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("taxpoint");
                if (dynamicObjectCollection != null && dynamicObjectCollection.size() > 0) {
                    // The tax point is a multi-select reference, so the referenced ids are
                    // collected and set as an array.
                    List<Long> idList = dynamicObjectCollection.stream().map(item -> item.getLong("fbasedataid_id")).collect(Collectors.toList());
                    model.setValue("taxpoint", idList.toArray(), rowIndex);
                }
                String dataSource = dynamicObject.getString("datasource");

                // Amount is formatted with two decimals and quantity with four, and the row's data
                // source is passed along to formatData.
                model.setValue(TAXAMOUNT, formatData(dynamicObject.getBigDecimal(TAXAMOUNT), dataSource, ",##0.00#"), rowIndex);
                model.setValue(SALECOUNT, formatData(dynamicObject.getBigDecimal(SALECOUNT), dataSource, ",##0.0000#"), rowIndex);
                model.setValue(PAYTAXCOUNT, dynamicObject.get(PAYTAXCOUNT), rowIndex);
                model.setValue("datasource", dataSource, rowIndex);
                // Loaded rows are locked in period, business name, tax item, amount and quantity;
                // tax point and tax payable stay editable.
                getView().setEnable(Boolean.FALSE, rowIndex, "taxperiod", BUSINESSNAME, "taxitem", TAXAMOUNT, SALECOUNT);
                rowIndex++;
            }
            model.endInit();
            getView().updateView(ENTRYENTITY);
        } else if (isCurrentTab()) {
            //未查询到可用取数规则，请检查规则配置是否正确
            getView().showTipNotification(ResManager.loadKDString("未找到可用取数规则，请检查规则配置是否正确", "SaleIncomeDraftPlugin_0", "taxc-tcct-formplugin", new Object[]{}));
        }

    }

    /**
     * Copies only the first selected row, so selectRows must hold at least one index. Serial
     * number, tax point, tax payable and data source are not carried over, and the new row is not
     * locked.
     */
    @Override
    public void copyEntryRow(int[] selectRows) {
        IDataModel model = getModel();
        String entryName = this.currentTabName() + "entry";
        DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(entryName, selectRows[0]);
        int newEntryRow = model.createNewEntryRow(entryName);
        model.setValue("taxperiod", entryRowEntity.get("taxperiod"), newEntryRow);
        model.setValue(BUSINESSNAME, entryRowEntity.get(BUSINESSNAME), newEntryRow);
        model.setValue("taxitem", entryRowEntity.get("taxitem"), newEntryRow);
        // Amount and quantity are read as strings and normalised with formatNumeric before being
        // set on the new row.
        model.setValue(TAXAMOUNT, DeclareUtil.formatNumeric(entryRowEntity.getString(TAXAMOUNT)), newEntryRow);
        model.setValue(SALECOUNT, DeclareUtil.formatNumeric(entryRowEntity.getString(SALECOUNT)), newEntryRow);

    }


    /**
     * Income field keys need no mapping, so the key is returned unchanged.
     */
    @Override
    public String formatKey(String key) {
        return key;
    }


    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String propertyName = args.getProperty().getName();
        // Only amount and quantity edits drive the tax-payable recalculation; every other property
        // goes to the parent's handling.
        if (TAXAMOUNT.equals(propertyName) || SALECOUNT.equals(propertyName)) {
            calcPaytaxcount(args, propertyName);
        } else {
            super.propertyChanged(args);
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String fieldName = evt.getFieldName();
        if (SALECOUNT.equals(fieldName) || TAXAMOUNT.equals(fieldName)) {
            Map<String, Object> formParams = getView().getFormShowParameter().getCustomParams();
            HashMap<String, Object> customParams = new HashMap<>();
            int rowIndex = evt.getRowIndex();
            String serialno = (String) getModel().getValue(SERIALNO, rowIndex);
            // The month is sent as "yyyy-MM", the same form the summaries store it in.
            customParams.put("taxperiod", DateUtils.format((Date) getModel().getValue("taxperiod", rowIndex), "yyyy-MM"));
            customParams.put(ORG_ID, formParams.get(ORG_ID));
            customParams.put("startDate", formParams.get(SKSSQQ));
            customParams.put("endDate", formParams.get(SKSSQZ));
            customParams.put("taxaccountserialno", serialno);
            customParams.put("type", "INCOME");
            customParams.put("summaryentryname", DRAFT_INCOME_SUMMARY);
            customParams.put("readonly", formParams.get("readonly"));
            //销售数量或收入金额
            if (SALECOUNT.equals(fieldName)) {
                customParams.put("filedtype", "countfield");
                customParams.put("itemtype", "sale_quantity");
                customParams.put("amounttype", SALECOUNT);
            } else {
                customParams.put("filedtype", "amountfield");
                customParams.put("itemtype", "sale_amount");
                customParams.put("amounttype", TAXAMOUNT);
            }

            // This plugin is the close callback, and closedCallBack matches on the same form id.
            PageShowCommon.showForm(ShowType.Modal, "tcct_detail_tz_dialog", this.getView(), customParams, this);
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Acts only when the dialog returns data; the serial number in that data selects which
        // summaries and adjustments to reload.
        if ("tcct_detail_tz_dialog".equals(closedCallBackEvent.getActionId()) && closedCallBackEvent.getReturnData() != null) {
            Map<String, Object> map = (Map<String, Object>) closedCallBackEvent.getReturnData();
            //返回序列号
            String serialno = (String) map.get(SERIALNO);
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            // The DeclareUtil lookups are given startDate/endDate keys, so the period bounds are
            // copied under those names into the form's own custom parameter map.
            customParams.put("startDate", customParams.get(SKSSQQ));
            customParams.put("endDate", customParams.get(SKSSQZ));
            //查询汇总数据
            DynamicObject[] summary = DeclareUtil.getSummary(customParams, serialno, DRAFT_INCOME_SUMMARY);
            //查询调整差异
            DynamicObject[] tzDetails = DeclareUtil.getTzDetail(customParams, serialno);
            // Adjusted values are saved first, then the engine deletes and regenerates the draft
            // summary for the same org, period and declaration type. The view is then refreshed.
            recalcuSummary(summary, tzDetails);
            //重新生成草稿汇总数据
            DraftSummaryEngine draftSummaryEngine = new DraftSummaryEngine();
            EngineModel engineModel = new EngineModel((String) customParams.get(ORG_ID), (String) customParams.get(SKSSQQ), (String) customParams.get(SKSSQZ), (String) customParams.get("declaretype"), getPageCache());
            draftSummaryEngine.deleteData(engineModel);
            draftSummaryEngine.runEngine(engineModel);
            getView().updateView();
        }

    }

    /**
     * Rebuilds the stored income summaries from the grid. Existing draft data is deleted before
     * the loop. Rows are checked in order for month, tax item and business name, and the first
     * failure shows an error on the parent view and throws. The throw means the batch save at the
     * end is never reached.
     */
    public void saveClick(IPageCache pageCache) {
        IDataModel model = getModel();
        int count = model.getEntryRowCount(ENTRYENTITY);
        List<DynamicObject> datas = new ArrayList<>(count);
        deleteDraftData();
        for (int i = 0; i < count; i++) {
            DynamicObject data = model.getEntryRowEntity(ENTRYENTITY, i);
            Object taxPeriod = data.get(formatKey("taxperiod"));
            if (taxPeriod == null) {
                //请选择月份
                getView().getParentView().showErrorNotification(ResManager.loadKDString("请选择月份", "SaleIncomeDraftPlugin_8", "taxc-tcct-formplugin", new Object[]{}));
                throw new KDBizException(ResManager.loadKDString("请选择月份", "SaleIncomeDraftPlugin_8", "taxc-tcct-formplugin", new Object[]{}));
            }
            Object taxItem = data.get("taxitem");
            if (taxItem == null) {
                //请选择税目
                getView().getParentView().showErrorNotification(ResManager.loadKDString("请选择税目", "SaleIncomeDraftPlugin_6", "taxc-tcct-formplugin", new Object[]{}));
                throw new KDBizException(ResManager.loadKDString("请选择税目", "SaleIncomeDraftPlugin_6", "taxc-tcct-formplugin", new Object[]{}));
            }
            String bizName = (String) data.get(BUSINESSNAME);
            if (StringUtils.isBlank(bizName)) {
                //请输入业务名称
                getView().getParentView().showErrorNotification(ResManager.loadKDString("请输入业务名称", "SaleIncomeDraftPlugin_7", "taxc-tcct-formplugin", new Object[]{}));
                throw new KDBizException(ResManager.loadKDString("请输入业务名称", "SaleIncomeDraftPlugin_7", "taxc-tcct-formplugin", new Object[]{}));
            }
            //row id
            Long pkv = (Long) data.getPkValue();
            DynamicObject summary;
            if (QueryServiceHelper.exists(DRAFT_INCOME_SUMMARY, pkv)) {
                summary = BusinessDataServiceHelper.loadSingle(pkv, DRAFT_INCOME_SUMMARY);
            } else {
                summary = BusinessDataServiceHelper.newDynamicObject(DRAFT_INCOME_SUMMARY);
            }
            // Org, period bounds and declaration type come from the cache filled in showData, not
            // from the row.
            summary.set(ORG_ID, pageCache.get(ORG_ID));
            String taxPeriodStr = DateUtils.format(data.getDate("taxperiod"), "yyyy-MM");
            summary.set("taxperiod", taxPeriodStr);
            summary.set(BUSINESSNAME, data.getString(BUSINESSNAME));
            summary.set(TAXPOINT, data.get(TAXPOINT));
            summary.set("taxitem", taxItem);
            // Grid amounts are strings, and nolinkBigDecimal turns them back into numbers for
            // storage.
            summary.set(TAXAMOUNT, DeclareUtil.nolinkBigDecimal(data.getString(TAXAMOUNT)));
            summary.set(SKSSQQ, DateUtils.stringToDate(pageCache.get(SKSSQQ)));
            summary.set(SKSSQZ, DateUtils.stringToDate(pageCache.get(SKSSQZ)));
            summary.set(PAYTAXCOUNT, data.get(PAYTAXCOUNT));
            summary.set(SERIALNO, data.get(SERIALNO));
            summary.set(SALECOUNT, DeclareUtil.nolinkBigDecimal(data.getString(SALECOUNT)));
            summary.set("declaretype", pageCache.get("declaretype"));
            summary.set("datasource", data.get("datasource"));
            datas.add(summary);
        }
        //保存收入草稿
        SaveServiceHelper.save(datas.toArray(new DynamicObject[]{}));
    }

    /**
     * 计算应纳税额
     *
     * @param args
     * @param propertyName
     */
    private void calcPaytaxcount(PropertyChangedArgs args, String propertyName) {
        // Only the first change entry is examined. A null new value is ignored, and a non-numeric
        // one triggers an error. After that error the cell is restored to its old value if that
        // value was numeric, and cleared otherwise.
        ChangeData[] changeData = args.getChangeSet();
        String newValue = (String) changeData[0].getNewValue();
        int rowIndex = changeData[0].getRowIndex();
        if (newValue == null) {
            return;
        } else {
            newValue = DeclareUtil.formatNumeric(newValue);
            if (!DeclareUtil.isNumeric(newValue)) {
                //请输入正确的数值
                this.getView().showErrorNotification(ResManager.loadKDString("请输入正确的数值", "SaleIncomeDraftPlugin_5", "taxc-tcct-formplugin", new Object[]{}));
                String oldValue = (String) changeData[0].getOldValue();
                if (DeclareUtil.isNumeric(oldValue)) {
                    getModel().setValue(propertyName, oldValue, rowIndex);
                } else {
                    getModel().setValue(propertyName, null, rowIndex);
                }
                return;
            }
        }


        // If the row's tax item has no proportional rate, nothing is recalculated and the current
        // tax payable stays as it is.
        String proportionaltaxrate = (String) getModel().getEntryRowEntity(ENTRYENTITY, rowIndex).get("taxitem.proportionaltaxrate");
        if (proportionaltaxrate == null) {
            return;
        } else {
            /**
             * 应纳税额 = 比例税率 × 收入金额 + 定额税率 × 销售数量
             */

            //定额税率
            String quotataxrate = (String) getModel().getEntryRowEntity(ENTRYENTITY, rowIndex).get("taxitem.quotataxrate");
            // A blank quota rate counts as zero, so an item with only a proportional rate is taxed
            // on amount alone.
            BigDecimal quotataxrateDecimal = StringUtil.isBlank(quotataxrate)? BigDecimal.ZERO:new BigDecimal(quotataxrate);
            //百分比比例转小数
            BigDecimal proportionaltaxrateDecimal = DeclareUtil.formatRate(proportionaltaxrate);
            // Both figures are re-read from the model rather than taken from the change, so
            // whichever of the two was edited is combined with the current value of the other.
            // Blank values count as zero.
            String salecountStr = DeclareUtil.formatNumeric((String) getModel().getValue(SALECOUNT, rowIndex));
            BigDecimal salecount = StringUtils.isBlank(salecountStr) ? BigDecimal.ZERO : new BigDecimal(salecountStr);
            String taxAmountStr = DeclareUtil.formatNumeric((String) getModel().getValue(TAXAMOUNT, rowIndex));
            BigDecimal taxamount = StringUtils.isBlank(taxAmountStr) ? BigDecimal.ZERO : new BigDecimal(taxAmountStr);

            // For example, a proportional rate converted to 0.1, amount 1000, quota rate 0.5 and
            // quantity 200 give 100 + 100 = 200. Rounding HALF_UP to two places turns 123.455 into
            // 123.46.
            BigDecimal paytaxcount = proportionaltaxrateDecimal.multiply(taxamount).add(quotataxrateDecimal.multiply(salecount));
            getModel().setValue(PAYTAXCOUNT, paytaxcount.setScale(2, RoundingMode.HALF_UP), rowIndex);
        }

    }

    /**
     * 重新计算
     *
     * @param summarys
     * @param tzDetails
     */
    private void recalcuSummary(DynamicObject[] summarys, DynamicObject[] tzDetails) {
        // Recalculates and saves only when both the summaries and the adjustments are non-empty;
        // the refresh at the end runs in every case.
        if (summarys != null && summarys.length > 0) {
            if (tzDetails != null && tzDetails.length > 0) {
                //根据金额类型 收入金额或销售数量，及所属月份
                Map<String, List<DynamicObject>> amounttypeMap = Arrays.stream(tzDetails).collect(Collectors.groupingBy(detail -> detail.getString("amounttype") + detail.getString("taxperiod")));
                for (DynamicObject dynamicObject : summarys) {
                    List<DynamicObject> taxamountDetails = amounttypeMap.get(TAXAMOUNT + dynamicObject.getString("taxperiod"));
                    List<DynamicObject> salecountDetails = amounttypeMap.get(SALECOUNT + dynamicObject.getString("taxperiod"));
                    if (taxamountDetails != null && taxamountDetails.size() > 0) {
                        // Only the first adjustment in each group is applied: its after-adjustment
                        // value replaces the stored figure.
                        dynamicObject.set(TAXAMOUNT, taxamountDetails.get(0).get("afteramount"));
                    }
                    if (salecountDetails != null && salecountDetails.size() > 0) {
                        dynamicObject.set(SALECOUNT, salecountDetails.get(0).get("afteramount"));
                    }
                    BigDecimal taxamount = dynamicObject.getBigDecimal(TAXAMOUNT);
                    BigDecimal salecount = dynamicObject.getBigDecimal(SALECOUNT);
                    //定额税率
                    String quotataxrate = dynamicObject.getString("taxitem.quotataxrate");
                    String proportionaltaxrate = dynamicObject.getString("taxitem.proportionaltaxrate");
                    BigDecimal quotataxrateDecimal = StringUtil.isBlank(quotataxrate)? BigDecimal.ZERO:new BigDecimal(quotataxrate);
                    // Unlike calcPaytaxcount, a blank proportional rate is treated as zero here,
                    // so every summary gets a recomputed tax payable.
                    BigDecimal proportionaltaxrateDecimal = StringUtil.isBlank(proportionaltaxrate)? BigDecimal.ZERO:DeclareUtil.formatRate(proportionaltaxrate);
                    BigDecimal paytaxcount = proportionaltaxrateDecimal.multiply(taxamount).add(quotataxrateDecimal.multiply(salecount));
                    dynamicObject.set(PAYTAXCOUNT, paytaxcount.setScale(2, RoundingMode.HALF_UP));
                }
                // Saves the edited summary objects in a single call.
                SaveServiceHelper.save(summarys);
            }
        }
        // Refreshes the form so the grid reflects the saved and regenerated data.
        getView().invokeOperation("refresh");
    }

    @Override
    public String entityName() {
        // The summary entity this tab reads and writes.
        return DRAFT_INCOME_SUMMARY;
    }

    @Override
    public String currentTabName() {
        // Combined with "entry" this yields the grid key incomeentry used by copyEntryRow.
        return "income";
    }

}
