/*
 * Drives the reduction-items tab of a tax draft. showData loads stored summary rows for one org,
 * tax-period range and declare type into an entry grid. Edits to amount or count recompute the
 * reduced tax, and a hyperlink on those cells opens a detail dialog whose result is written back
 * to the summaries before the summary engine reruns. saveClick writes the grid rows back as
 * summary records. showData stores org, period bounds and declare type in this view's page cache
 * and the parent's, and saveClick reads those keys from the cache its caller passes in.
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
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.field.FieldEdit;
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

/**
 * 减免事项取数
 */
public class ReductionDraftPlugin extends AbstractTcctDraftPlugin {

    /**
     * Key of the entry grid; every row read, write, clear and refresh in this class targets it.
     */
    public static final String ENTRYENTITY = "reliefsentry";

    /**
     * Entity of the persisted summary rows; it is loaded, saved and handed to DeclareUtil and the
     * detail dialog under this name.
     */
    public static final String DRAFT_REDUCT_SUMMARY = "tcct_draft_reduct_summary";

    public static final String SKSSQQ = "skssqq";
    public static final String SKSSQZ = "skssqz";

    private static final String ORG_ID = "orgid";

    /**
     * Display text shown instead of a rate or unit cell when the row's tax item has no such value;
     * see packageData.
     */
    public static final String FORMAT_VALUE = "——";

    public static final String REDUCTCOUNT = "reductcount";

    public static final String SERIALNO = "serialno";

    public static final String REDUCTAMOUNT = "reductamount";

    public static final String REDUCTTAXCOUNT = "reducttaxcount";

    public static final String TAXPOINT = "taxpoint";

    public static final String BUSINESSNAME = "businessname";

    public static final String TAXPERIOD = "taxperiod";

    public static final String TAXITEM = "taxitem";

    public static final String DEDUCTIONTYPE = "deductiontype";

    /**
     * Registers this plugin as the grid's hyperlink listener and packageData as its cell
     * formatter; without it neither hyperLinkClick nor the placeholder text would run.
     */
    @Override
    public void initialize() {
        EntryGrid entryGrid = this.getControl(ENTRYENTITY);
        entryGrid.addHyperClickListener(this);
        entryGrid.addPackageDataListener(this::packageData);
    }

    /**
     * Changes display only, never the model value: for the proportional-rate, quota-rate and
     * quota-unit columns, a blank value on the row's tax item is shown as FORMAT_VALUE instead of
     * an empty cell.
     */
    public void packageData(PackageDataEvent event) {
        FieldEdit fieldEdit = (FieldEdit)event.getSource();
        String key = fieldEdit.getKey();
        DynamicObject rowData = event.getRowData();
        if (("proportionaltaxrate".equals(key) && StringUtils.isBlank(rowData.getString("taxitem.proportionaltaxrate")))
            || ("quotataxrate".equals(key) && StringUtils.isBlank(rowData.getString("taxitem.quotataxrate")))
            || ("quotaunit".equals(key) && StringUtils.isBlank(rowData.getString("taxitem.quotaunit")))) {
            event.setFormatValue(FORMAT_VALUE);
        }
    }

    @Override
    public String currentTabName() {
        return "reliefs";
    }

    @Override
    public String entityName() {
        return DRAFT_REDUCT_SUMMARY;
    }

    /**
     * Rebuilds the grid from stored summaries each time it runs, so it also serves as the refresh
     * after recalcuSummary saves.
     */
    @Override
    public void showData(boolean isNew) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String orgId = (String)customParams.get(ORG_ID);
        String startDate = (String)customParams.get(SKSSQQ);
        String endDate = (String)customParams.get(SKSSQZ);
        String declareType = (String)customParams.get("declaretype");
        // When no declaretype is passed, the templatetype parameter is used in its place.
        if (StringUtils.isBlank(declareType)) {
            declareType = (String)this.getView().getFormShowParameter().getCustomParam("templatetype");
        }
        // Both caches get the same four values, so the parent view and later save calls see the
        // same org, period range and declare type as this tab.
        this.getPageCache().put(ORG_ID, orgId);
        this.getPageCache().put(SKSSQQ, startDate);
        this.getPageCache().put(SKSSQZ, endDate);
        this.getPageCache().put("declaretype", declareType);
        IFormView parentView = this.getView().getParentView();
        if (parentView != null) {
            parentView.getPageCache().put(ORG_ID, orgId);
            parentView.getPageCache().put(SKSSQQ, startDate);
            parentView.getPageCache().put(SKSSQZ, endDate);
            parentView.getPageCache().put("declaretype", declareType);
        }

        // 判断系统是否已经存在取数规则
        if (!existsDraftRuleData()) {
            //没有取数规则则构建取数规则
            buildDraftData();
        }

        // orgid is parsed with Long.parseLong, so a missing or non-numeric org id throws here. The
        // period bounds must match exactly, not as a range.
        QFilter declareTypeQfilter = new QFilter("declaretype", "=", declareType);
        QFilter orgFilter = new QFilter(ORG_ID, "=", Long.parseLong(orgId));
        Date skssqq = DateUtils.stringToDate((String)customParams.get(SKSSQQ));
        Date skssqz = DateUtils.stringToDate((String)customParams.get(SKSSQZ));
        QFilter skssqqzFilter = new QFilter(SKSSQQ, "=", skssqq).and(new QFilter(SKSSQZ, "=", skssqz));
        IDataModel model = this.getModel();
        // Existing rows are cleared first, so repeated calls replace the grid rather than
        // appending duplicates.
        model.deleteEntryData(ENTRYENTITY);
        // Ordering by taxperiod and then tax item number makes rows appear month by month, with
        // items sorted within each month.
        DynamicObject[] genericObjects = BusinessDataServiceHelper.load(DRAFT_REDUCT_SUMMARY, MetadataUtil.getAllFieldString(DRAFT_REDUCT_SUMMARY), new QFilter[] {orgFilter, skssqqzFilter, declareTypeQfilter}, "taxperiod asc,taxitem.number asc");
        if (genericObjects.length > 0) {
            // All rows are created in one batch, and rowIndex walks genericObjects in the same
            // order, so row i of the grid holds record i.
            model.beginInit();
            model.batchCreateNewEntryRow(ENTRYENTITY, genericObjects.length);
            int rowIndex = 0;

            for (DynamicObject dynamicObject : genericObjects) {
                model.setValue(this.formatKey(SERIALNO), dynamicObject.get(SERIALNO), rowIndex);
                model.setValue(this.formatKey(TAXITEM), dynamicObject.get(TAXITEM), rowIndex);
                model.setValue(this.formatKey(BUSINESSNAME), dynamicObject.get(BUSINESSNAME), rowIndex);
                // taxperiod is stored as a "yyyy-MM" string and turned into a Date for the grid; a
                // blank period leaves the cell empty.
                String taxperiod = dynamicObject.getString(TAXPERIOD);
                if (StringUtils.isNotBlank(taxperiod)) {
                    model.setValue(this.formatKey(TAXPERIOD), DateUtils.stringToDate(taxperiod, "yyyy-MM"), rowIndex);
                }
                String dataSource = dynamicObject.getString("datasource");

                // Deduction type and the three amount columns use their plain keys, while the
                // other columns go through formatKey.
                model.setValue(DEDUCTIONTYPE, dynamicObject.get(DEDUCTIONTYPE), rowIndex);
                DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection(TAXPOINT);
                if (dynamicObjectCollection != null && dynamicObjectCollection.size() > 0) {
                    // The tax-point field holds several base-data references, so the ids are
                    // gathered into an array for the multi-select cell.
                    Object[] ids = dynamicObjectCollection.stream().map(point -> point.getLong("fbasedataid_id")).toArray();
                    model.setValue(this.formatKey(TAXPOINT), ids, rowIndex);
                }

                // Amount and count are passed to formatData with the row's data source and a
                // grouping pattern. The reduced tax is rounded to two places half-up, e.g. 12.345
                // becomes 12.35.
                model.setValue(REDUCTAMOUNT, formatData(dynamicObject.getBigDecimal(REDUCTAMOUNT), dataSource, ",##0.00#"), rowIndex);
                model.setValue(REDUCTCOUNT, formatData(dynamicObject.getBigDecimal(REDUCTCOUNT), dataSource, ",##0.00#"), rowIndex);
                model.setValue(REDUCTTAXCOUNT, dynamicObject.getBigDecimal(REDUCTTAXCOUNT).setScale(2, RoundingMode.HALF_UP), rowIndex);
                model.setValue(this.formatKey("datasource"), dataSource, rowIndex);

                // Loaded rows have period, business name, tax item, deduction type, amount and
                // count locked. Amount and count are changed through the detail dialog that
                // hyperLinkClick opens.
                this.getView().setEnable(Boolean.FALSE, rowIndex, new String[] {this.formatKey(TAXPERIOD), this.formatKey(BUSINESSNAME), this.formatKey(TAXITEM), DEDUCTIONTYPE, REDUCTAMOUNT, REDUCTCOUNT});

                ++rowIndex;
            }

            model.endInit();
            this.getView().updateView(ENTRYENTITY);
        } else if (isCurrentTab()) {
            this.getView().showTipNotification(ResManager.loadKDString("未找到可用取数规则，请检查规则配置是否正确", "ReductionDraftPlugin_0", "taxc-tcct-formplugin"));
        }

    }

    /**
     * Only the first selected index is used, so selectRows must hold at least one entry. Serial
     * number, tax points, data source and reduced tax are not copied, so the new row starts
     * without a serial number.
     */
    @Override
    public void copyEntryRow(int[] selectRows) {
        IDataModel model = this.getModel();
        DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(ENTRYENTITY, selectRows[0]);
        int newEntryRow = model.createNewEntryRow(ENTRYENTITY);
        String taxperiodKey = this.formatKey(TAXPERIOD);
        model.setValue(taxperiodKey, entryRowEntity.get(taxperiodKey), newEntryRow);
        String bizNameKey = this.formatKey(BUSINESSNAME);
        model.setValue(bizNameKey, entryRowEntity.get(bizNameKey), newEntryRow);
        String taxitemKey = this.formatKey(TAXITEM);
        model.setValue(taxitemKey, entryRowEntity.get(taxitemKey), newEntryRow);
        //减免类型
        model.setValue(DEDUCTIONTYPE, entryRowEntity.get(DEDUCTIONTYPE), newEntryRow);
        model.setValue(REDUCTAMOUNT, DeclareUtil.formatNumeric(entryRowEntity.getString(REDUCTAMOUNT)), newEntryRow);
        model.setValue(REDUCTCOUNT, DeclareUtil.formatNumeric(entryRowEntity.getString(REDUCTCOUNT)), newEntryRow);
    }

    /**
     * Amount and count edits go to calcAmount and are not passed to the parent plugin; every other
     * property goes to super.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String propertyName = args.getProperty().getName();
        if (REDUCTAMOUNT.equals(propertyName) || REDUCTCOUNT.equals(propertyName)) {
            this.calcAmount(args, propertyName);
        } else {
            super.propertyChanged(args);
        }

    }

    /**
     * Grid fields of this tab carry a "2" suffix, e.g. "taxperiod" becomes "taxperiod2"; every
     * suffixed model or row access must go through here.
     */
    @Override
    public String formatKey(String key) {
        return key + "2";
    }

    /**
     * Only amount and count cells react. The dialog receives the row's serial number, its period
     * as "yyyy-MM", org, period range and readonly flag, with type RELIEFS.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String fieldName = evt.getFieldName();
        if (REDUCTCOUNT.equals(fieldName) || REDUCTAMOUNT.equals(fieldName)) {
            int rowIndex = evt.getRowIndex();
            String serialno = (String)this.getModel().getValue(this.formatKey(SERIALNO), rowIndex);
            HashMap<String, Object> customParams = new HashMap<>();
            Map<String, Object> viewParams = this.getView().getFormShowParameter().getCustomParams();
            customParams.put(TAXPERIOD, DateUtils.format((Date)this.getModel().getValue(this.formatKey(TAXPERIOD), rowIndex), "yyyy-MM"));
            customParams.put(ORG_ID, viewParams.get(ORG_ID));
            customParams.put("startDate", viewParams.get(SKSSQQ));
            customParams.put("endDate", viewParams.get(SKSSQZ));
            customParams.put("taxaccountserialno", serialno);
            customParams.put("type", "RELIEFS");
            customParams.put("summaryentryname", DRAFT_REDUCT_SUMMARY);
            customParams.put("readonly", viewParams.get("readonly"));
            // amounttype is set to the field key itself, which is the same key recalcuSummary uses
            // to match the dialog's detail rows to a summary.
            if (REDUCTCOUNT.equals(fieldName)) {
                customParams.put("filedtype", "countfield");
                customParams.put("itemtype", "reduction_quantity");
                customParams.put("amounttype", REDUCTCOUNT);
            } else {
                customParams.put("filedtype", "amountfield");
                customParams.put("itemtype", "reduction_amount");
                customParams.put("amounttype", REDUCTAMOUNT);
            }

            // This plugin is passed as the close listener, so closedCallBack gets the dialog's
            // result under the same form id.
            PageShowCommon.showForm(ShowType.Modal, "tcct_detail_tz_dialog", this.getView(), customParams, this);
        }

    }

    /**
     * Acts only for the detail dialog and only when it returned data; a plain close without data
     * changes nothing.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        if ("tcct_detail_tz_dialog".equals(closedCallBackEvent.getActionId()) && closedCallBackEvent.getReturnData() != null) {
            Map<String, Object> map = (Map<String, Object>) closedCallBackEvent.getReturnData();
            String serialno = (String)map.get(SERIALNO);
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            // startDate and endDate aliases are added to the custom params, and the params are
            // read again for the two DeclareUtil lookups below.
            customParams.put("startDate", customParams.get(SKSSQQ));
            customParams.put("endDate", customParams.get(SKSSQZ));
            DynamicObject[] summary = DeclareUtil.getSummary(this.getView().getFormShowParameter().getCustomParams(), serialno, DRAFT_REDUCT_SUMMARY);
            DynamicObject[] tzDetails = DeclareUtil.getTzDetail(this.getView().getFormShowParameter().getCustomParams(), serialno);
            // recalcuSummary saves the updated summaries and reloads the grid before the summary
            // engine's data for this org, period range and declare type is deleted and rebuilt.
            this.recalcuSummary(summary, tzDetails);
            DraftSummaryEngine draftSummaryEngine = new DraftSummaryEngine();
            EngineModel engineModel = new EngineModel((String)customParams.get(ORG_ID), (String)customParams.get(SKSSQQ), (String)customParams.get(SKSSQZ), (String)customParams.get("declaretype"), this.getPageCache());
            draftSummaryEngine.deleteData(engineModel);
            draftSummaryEngine.runEngine(engineModel);
            // Tells the parent view to refresh its summary once the engine has rerun.
            getView().getParentView().addClientCallBack("updateSummary", 0);
            this.getView().updateView(ENTRYENTITY);
        }

    }

    /**
     * Existing draft data is deleted first, then every row is validated and converted, and all
     * rows are saved in a single call at the end, so a failing row means nothing from this call is
     * saved.
     */
    public void saveClick(IPageCache pageCache) {
        IDataModel model = this.getModel();
        int count = model.getEntryRowCount(ENTRYENTITY);
        List<DynamicObject> datas = new ArrayList<>(count);
        this.deleteDraftData();

        // Each row is checked for month, tax item and business name in that order. The first gap
        // shows an error on the parent view and throws, ending the save.
        for (int i = 0; i < count; ++i) {
            DynamicObject data = model.getEntryRowEntity(ENTRYENTITY, i);
            Object taxPeriod = data.get(this.formatKey(TAXPERIOD));
            if (taxPeriod == null) {
                this.getView().getParentView().showErrorNotification(ResManager.loadKDString("请选择月份", "ReductionDraftPlugin_4", "taxc-tcct-formplugin"));
                throw new KDBizException(ResManager.loadKDString("请选择月份", "ReductionDraftPlugin_4", "taxc-tcct-formplugin"));
            }

            Object taxItem = data.get(this.formatKey(TAXITEM));
            if (taxItem == null) {
                this.getView().getParentView().showErrorNotification(ResManager.loadKDString("请选择税目", "ReductionDraftPlugin_1", "taxc-tcct-formplugin"));
                throw new KDBizException(ResManager.loadKDString("请选择税目", "ReductionDraftPlugin_1", "taxc-tcct-formplugin"));
            }

            //业务名称必录
            String bizName = (String)data.get(this.formatKey(BUSINESSNAME));
            if (StringUtils.isBlank(bizName)) {
                this.getView().getParentView().showErrorNotification(ResManager.loadKDString("请输入业务名称", "ReductionDraftPlugin_3", "taxc-tcct-formplugin"));
                throw new KDBizException(ResManager.loadKDString("请输入业务名称", "ReductionDraftPlugin_3", "taxc-tcct-formplugin"));
            }

            // The grid row's primary key decides update or insert: a stored record with that key
            // is loaded and overwritten, otherwise a new record is created.
            Long pkv = (Long)data.getPkValue();
            DynamicObject summary;
            if (QueryServiceHelper.exists(DRAFT_REDUCT_SUMMARY, pkv)) {
                summary = BusinessDataServiceHelper.loadSingle(pkv, DRAFT_REDUCT_SUMMARY);
            } else {
                summary = BusinessDataServiceHelper.newDynamicObject(DRAFT_REDUCT_SUMMARY);
            }

            // Org, declare type and period bounds come from the passed page cache, not from the
            // grid row.
            summary.set(ORG_ID, pageCache.get(ORG_ID));
            // The period goes back to the "yyyy-MM" string form that showData parses.
            summary.set(TAXPERIOD, DateUtils.format(data.getDate(this.formatKey(TAXPERIOD)), "yyyy-MM"));
            summary.set(BUSINESSNAME, data.getString(this.formatKey(BUSINESSNAME)));
            summary.set(TAXITEM, taxItem);
            summary.set(TAXPOINT, data.get(this.formatKey(TAXPOINT)));
            summary.set(SERIALNO, data.get(this.formatKey(SERIALNO)));
            summary.set(SKSSQQ, DateUtils.stringToDate(pageCache.get(SKSSQQ)));
            summary.set(SKSSQZ, DateUtils.stringToDate(pageCache.get(SKSSQZ)));
            // The grid holds display strings, so amounts are converted back to numbers before
            // storing.
            summary.set(REDUCTAMOUNT, DeclareUtil.nolinkBigDecimal(data.getString(REDUCTAMOUNT)));
            summary.set(REDUCTCOUNT, DeclareUtil.nolinkBigDecimal(data.getString(REDUCTCOUNT)));
            summary.set(REDUCTTAXCOUNT, DeclareUtil.nolinkBigDecimal(data.getString(REDUCTTAXCOUNT)));
            summary.set(DEDUCTIONTYPE, data.get(DEDUCTIONTYPE));
            summary.set("declaretype", pageCache.get("declaretype"));
            summary.set("datasource", data.get(this.formatKey("datasource")));
            datas.add(summary);
        }

        // An empty grid leads to saving an empty array.
        SaveServiceHelper.save(datas.toArray(new DynamicObject[0]));
    }

    /**
     * Only the first change in the set is handled. A null new value is ignored.
     */
    private void calcAmount(PropertyChangedArgs args, String propertyName) {
        ChangeData[] changeData = args.getChangeSet();
        String newValue = (String)changeData[0].getNewValue();
        int rowIndex = changeData[0].getRowIndex();
        if (newValue != null) {
            newValue = DeclareUtil.formatNumeric(newValue);
            // A value that is not numeric after formatNumeric is rejected: the old value comes
            // back if it was numeric, otherwise the cell is cleared.
            if (!DeclareUtil.isNumeric(newValue)) {
                this.getView().showErrorNotification(ResManager.loadKDString("请输入正确的数值", "ReductionDraftPlugin_2", "taxc-tcct-formplugin"));
                String oldValue = (String)changeData[0].getOldValue();
                if (DeclareUtil.isNumeric(oldValue)) {
                    this.getModel().setValue(propertyName, oldValue, rowIndex);
                } else {
                    this.getModel().setValue(propertyName, null, rowIndex);
                }

            } else {
                DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(ENTRYENTITY, rowIndex);
                String proportionaltaxrate = entryRowEntity.getString("taxitem2.proportionaltaxrate");
                // Reduced tax is recomputed only when the tax item has a proportional rate:
                // proportional rate times amount plus quota rate times count, rounded to two
                // places half-up. If formatRate gives 0.05, the quota rate is 0.5, the amount 1000
                // and the count 20, the result is 50 + 10 = 60.00.
                if (proportionaltaxrate != null) {
                    String quotataxrate = entryRowEntity.getString("taxitem2.quotataxrate");
                    BigDecimal quotataxrateDecimal = StringUtil.isBlank(quotataxrate) ? BigDecimal.ZERO : new BigDecimal(quotataxrate);
                    BigDecimal proportionaltaxrateDecimal = DeclareUtil.formatRate(proportionaltaxrate);
                    // Both fields are read back from the model, so the value just entered is
                    // combined with the row's other field; blank values count as zero.
                    String reductamountStr = DeclareUtil.formatNumeric((String)this.getModel().getValue(REDUCTAMOUNT, rowIndex));
                    BigDecimal reductamount = StringUtils.isBlank(reductamountStr) ? BigDecimal.ZERO : new BigDecimal(reductamountStr);
                    String reductcountStr = DeclareUtil.formatNumeric((String)this.getModel().getValue(REDUCTCOUNT, rowIndex));
                    BigDecimal reductcount = StringUtils.isBlank(reductcountStr) ? BigDecimal.ZERO : new BigDecimal(reductcountStr);
                    BigDecimal reducttaxcount = proportionaltaxrateDecimal.multiply(reductamount).add(quotataxrateDecimal.multiply(reductcount));
                    this.getModel().setValue(REDUCTTAXCOUNT, reducttaxcount.setScale(2, RoundingMode.HALF_UP), rowIndex);
                }

            }
        }
    }

    /**
     * Runs only when both arrays are non-empty; otherwise nothing is saved and the grid is not
     * reloaded.
     */
    private void recalcuSummary(DynamicObject[] summarys, DynamicObject[] tzDetails) {
        if (summarys != null && summarys.length > 0 && tzDetails != null && tzDetails.length > 0) {
            // Details are grouped by their amount type and tax period. The first detail of each
            // supplies "afteramount" to the summaries of that tax period.
            Map<String, List<DynamicObject>> amounttypeMap = Arrays.stream(tzDetails).collect(Collectors.groupingBy((detail) -> detail.getString("amounttype") + detail.getString("taxperiod")));

            for (DynamicObject dynamicObject : summarys) {
                // The lookup key is the field key followed by the summary's own period text,
                // matching the grouping key built from each detail.
                List<DynamicObject> reductAmountDetails = amounttypeMap.get(REDUCTAMOUNT + dynamicObject.getString(TAXPERIOD));
                // The lookups take the summary's own tax period.
                List<DynamicObject> reductCountDetails = amounttypeMap.get(REDUCTCOUNT + dynamicObject.getString(TAXPERIOD));
                // A summary keeps its stored amount or count when no detail matches it.
                if (reductAmountDetails != null && reductAmountDetails.size() > 0) {
                    dynamicObject.set(REDUCTAMOUNT, reductAmountDetails.get(0).get("afteramount"));
                }

                if (reductCountDetails != null && reductCountDetails.size() > 0) {
                    dynamicObject.set(REDUCTCOUNT, reductCountDetails.get(0).get("afteramount"));
                }

                // Same formula as calcAmount, reading the tax item through the stored record. A
                // blank proportional rate counts as zero here rather than skipping the
                // recomputation.
                BigDecimal reductamount = dynamicObject.getBigDecimal(REDUCTAMOUNT);
                BigDecimal reductcount = dynamicObject.getBigDecimal(REDUCTCOUNT);
                String quotataxrate = dynamicObject.getString("taxitem.quotataxrate");
                String proportionaltaxrate = dynamicObject.getString("taxitem.proportionaltaxrate");
                BigDecimal quotataxrateDecimal = StringUtil.isBlank(quotataxrate) ? BigDecimal.ZERO : new BigDecimal(quotataxrate);
                BigDecimal proportionaltaxrateDecimal = StringUtil.isBlank(proportionaltaxrate) ? BigDecimal.ZERO : DeclareUtil.formatRate(proportionaltaxrate);
                BigDecimal reducttaxcount = proportionaltaxrateDecimal.multiply(reductamount).add(quotataxrateDecimal.multiply(reductcount));
                dynamicObject.set(REDUCTTAXCOUNT, reducttaxcount.setScale(2, RoundingMode.HALF_UP));
            }

            // After saving, showData(false) clears and refills the grid from the stored records.
            SaveServiceHelper.save(summarys);
            this.showData(false);
        }
    }

}
