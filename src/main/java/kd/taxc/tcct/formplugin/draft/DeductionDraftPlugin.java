/*
 * Drives the deduction tab of a draft declaration form. It loads the saved deduction summary rows
 * for one organisation, declaration type and exact tax period range into an entry grid. It
 * recalculates two derived amounts when users edit any of four amount fields, and writes the grid
 * back on save. Four amount cells act as hyperlinks that open an adjustment dialog. When that
 * dialog closes, the stored summaries are rewritten from the adjustment details, the summary
 * engine reruns and the grid reloads. Row header fields use keys with the "1" suffix added by
 * formatKey, while amount fields use their plain names.
 */
package kd.taxc.tcct.formplugin.draft;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;
import kd.taxc.tcct.formplugin.onekeygenerate.engine.DraftSummaryEngine;
import kd.taxc.tcct.formplugin.utils.DeclareUtil;

/**
 * Fills the hooks of AbstractTcctDraftPlugin for the "deduct" tab: tab name, entity name, data
 * loading, row copying, saving and entry key formatting.
 */
public class DeductionDraftPlugin extends AbstractTcctDraftPlugin {

    /**
     * Key of the entry grid that every row read, write, clear and refresh in this class targets.
     */
    private static final String ENTRYENTITY = "deductentry";

    /**
     * Summary entity that showData reads and that both saveClick and recalcuSummary write.
     */
    public static final String DRAFT_DEDUCT_SUMMARY = "tcct_draft_deduct_summary";
    /**
     * 开始时间
     */
    public static final String SKSSQQ = "skssqq";
    /**
     * 结束时间
     */
    public static final String SKSSQZ = "skssqz";
    /**
     * 纳税主体
     */
    private static final String ORG_ID = "orgid";
    /**
     * 代码
     */
    public static final String SERIALNO = "serialno";
    /**
     * 业务名称
     */
    public static final String BUSINESSNAME = "businessname";
    /**
     * 税目
     */
    public static final String TAXITEM = "taxitem";
    /**
     * 调整后金额
     */
    public static final String AFTERAMOUNT = "afteramount";

    /**
     * The four editable amount fields. The grid holds them as formatted strings, and they are
     * turned back into numbers on save.
     */
    public static final String  WGDQGJMJ = "wgdqgjmj";
    public static final String  WTDQKCYNSK = "wtdqkcynsk";
    public static final String  WTDQSHYJNSK="wtdqshyjnsk";
    public static final String  WGDQKCMJ="wgdqkcmj";

    /**
     * Maps each hyperlinked amount field to the item type code sent to the adjustment dialog; a
     * field missing from this map opens no dialog.
     */
    private static final Map<String,String> itemtypeMap = new LinkedHashMap<>(4);

    static {
        itemtypeMap.put(WTDQSHYJNSK, "diff_dqshwtjg");
        itemtypeMap.put(WTDQKCYNSK, "diff_dqzykcwtjg");
        itemtypeMap.put(WGDQGJMJ, "diff_dqgjys");
        itemtypeMap.put(WGDQKCMJ, "diff_dqzykcwg");
    }

    /**
     * Derived amounts that calcAmount and recalcuSummary compute from the editable fields; they
     * are copied without formatting.
     */
    public static final String  WGDQKCYNSK = "wgdqkcynsk";
    public static final String  DEDUCTTAXCOUNT = "deducttaxcount";


    @Override
    public void initialize() {
        // Registers this plugin as the grid's hyperlink listener so that clicks on amount cells
        // reach hyperLinkClick.
        EntryGrid entryGrid = this.getControl(ENTRYENTITY);
        entryGrid.addHyperClickListener(this);
    }

    @Override
    public String currentTabName() {
        return "deduct";
    }

    @Override
    public String entityName() {
        return DRAFT_DEDUCT_SUMMARY;
    }

    @Override
    public void showData(boolean isNew) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String orgId = (String)customParams.get(ORG_ID);
        String startDate = (String) customParams.get(SKSSQQ);          //所属期起
        String endDate = (String) customParams.get(SKSSQZ);            //所属期止
        // A blank declaretype parameter falls back to the templatetype parameter, so either name
        // can carry the declaration type.
        String declareType = (String)customParams.get("declaretype");//申报表类型
        if (StringUtils.isBlank(declareType)) {
            declareType = (String) this.getView().getFormShowParameter().getCustomParam("templatetype");
        }

        // Caches the query parameters for later steps; closedCallBack passes this page cache into
        // the EngineModel.
        this.getPageCache().put(ORG_ID, orgId);
        this.getPageCache().put(SKSSQQ, startDate);
        this.getPageCache().put(SKSSQZ, endDate);
        this.getPageCache().put("declaretype", declareType);
        // The same four values are mirrored into the parent view's cache when a parent exists.
        IFormView parentView = this.getView().getParentView();
        if (parentView != null) {
            parentView.getPageCache().put(ORG_ID, orgId);
            parentView.getPageCache().put(SKSSQQ, startDate);
            parentView.getPageCache().put(SKSSQZ, endDate);
            parentView.getPageCache().put("declaretype", declareType);
        }

        // Draft data is built only when no draft rule data exists yet, so repeated loads do not
        // rebuild it.
        if(!this.existsDraftRuleData()){
            buildDraftData();
        }
        QFilter declareTypeQfilter = new QFilter("declaretype", "=", declareType);
        QFilter orgFilter = new QFilter(ORG_ID, "=", Long.parseLong(orgId));
        // 查询所属期起止与选择的所属期起止相同的草稿申报表数据
        Date skssqq = DateUtils.stringToDate((String) customParams.get(SKSSQQ));
        Date skssqz = DateUtils.stringToDate((String) customParams.get(SKSSQZ));
        QFilter skssqqzFilter = new QFilter(SKSSQQ, "=", skssqq).and(new QFilter(SKSSQZ, "=", skssqz));
        IDataModel model = this.getModel();
        // Clears the grid before loading, so repeated calls such as the one from recalcuSummary
        // replace rows instead of appending duplicates.
        model.deleteEntryData(ENTRYENTITY);
        DynamicObject[] genericObjects = BusinessDataServiceHelper.load(DRAFT_DEDUCT_SUMMARY, MetadataUtil.getAllFieldString(DRAFT_DEDUCT_SUMMARY),
                new QFilter[]{orgFilter, skssqqzFilter,declareTypeQfilter}, "taxperiod asc,taxitem.number asc");
        if (genericObjects.length > 0) {
            int rowIndex = 0;
            model.beginInit();
            // Creates one row per loaded record up front; rowIndex then walks them in the query
            // order of tax period and tax item number.
            model.batchCreateNewEntryRow(ENTRYENTITY, genericObjects.length);
            for (DynamicObject dynamicObject : genericObjects) {
                model.setValue(formatKey(SERIALNO), dynamicObject.get(SERIALNO), rowIndex);
                model.setValue(formatKey(TAXITEM), dynamicObject.get(TAXITEM), rowIndex);
                model.setValue(formatKey(BUSINESSNAME), dynamicObject.get(BUSINESSNAME), rowIndex);
                String taxperiod = dynamicObject.getString("taxperiod");
                if (StringUtils.isNotBlank(taxperiod)) {
                    // The summary stores the tax period as "yyyy-MM" text, but the grid cell holds
                    // a Date; a blank period leaves the cell empty.
                    model.setValue(formatKey("taxperiod"), DateUtils.stringToDate(taxperiod, "yyyy-MM"), rowIndex);
                }
                String dataSource = dynamicObject.getString("datasource");
                // Each amount is formatted through the inherited formatData with the row's data
                // source and the ",##0.00#" pattern before it reaches the grid.
                model.setValue(WTDQSHYJNSK, formatData(dynamicObject.getBigDecimal(WTDQSHYJNSK), dataSource, ",##0.00#"), rowIndex);
                model.setValue(WTDQKCYNSK, formatData(dynamicObject.getBigDecimal(WTDQKCYNSK), dataSource, ",##0.00#"), rowIndex);
                model.setValue(WGDQGJMJ, formatData(dynamicObject.getBigDecimal(WGDQGJMJ), dataSource, ",##0.00#"), rowIndex);
                model.setValue(WGDQKCMJ, formatData(dynamicObject.getBigDecimal(WGDQKCMJ), dataSource, ",##0.00#"), rowIndex);
                model.setValue(WGDQKCYNSK, dynamicObject.get(WGDQKCYNSK), rowIndex);
                model.setValue(DEDUCTTAXCOUNT, dynamicObject.get(DEDUCTTAXCOUNT), rowIndex);
                model.setValue(formatKey("datasource"), dataSource, rowIndex);
                // Locks the period, business name, tax item and the four amount cells of each
                // loaded row; rows added later by copyEntryRow are not locked here.
                this.getView().setEnable(Boolean.FALSE, rowIndex, new String[]{formatKey("taxperiod"), formatKey(BUSINESSNAME), formatKey(TAXITEM), WTDQSHYJNSK, WTDQKCYNSK, WGDQGJMJ, WGDQKCMJ});
                ++rowIndex;
            }
            model.endInit();
            this.getView().updateView(ENTRYENTITY);
        } else if (isCurrentTab()) {
            this.getView().showTipNotification(ResManager.loadKDString("未找到可用取数规则，请检查规则配置是否正确", "DeductionDraftPlugin_0", "taxc-tcct-formplugin", new Object[0]));
        }
    }

    @Override
    public void copyEntryRow(int[] selectRows) {
        IDataModel model = this.getModel();
        // Only the first selected row is copied; an empty selection array throws an index
        // exception.
        DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(ENTRYENTITY, selectRows[0]);
        int newEntryRow = model.createNewEntryRow(ENTRYENTITY);
        String taxperiodKey = this.formatKey("taxperiod");
        model.setValue(taxperiodKey, entryRowEntity.get(taxperiodKey), newEntryRow);
        String bizNameKey = this.formatKey(BUSINESSNAME);
        model.setValue(bizNameKey, entryRowEntity.get(bizNameKey), newEntryRow);
        String taxitemKey = this.formatKey(TAXITEM);
        model.setValue(taxitemKey, entryRowEntity.get(taxitemKey), newEntryRow);
        // Only the period, business name, tax item and the four amounts are copied. The serial
        // number, data source and derived amounts stay empty in the new row.
        model.setValue(WTDQSHYJNSK, DeclareUtil.formatNumeric(entryRowEntity.getString(WTDQSHYJNSK)), newEntryRow);
        model.setValue(WTDQKCYNSK, DeclareUtil.formatNumeric(entryRowEntity.getString(WTDQKCYNSK)), newEntryRow);
        model.setValue(WGDQGJMJ, DeclareUtil.formatNumeric(entryRowEntity.getString(WGDQGJMJ)), newEntryRow);
        model.setValue(WGDQKCMJ, DeclareUtil.formatNumeric(entryRowEntity.getString(WGDQKCMJ)), newEntryRow);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {

        String propertyName = args.getProperty().getName();
        // Edits to the four amount fields go to calcAmount instead of the base handler; all other
        // fields take the inherited path.
        if (WTDQSHYJNSK.equals(propertyName) || WTDQKCYNSK.equals(propertyName) || WGDQGJMJ.equals(propertyName) || WGDQKCMJ.equals(propertyName)) {
            this.calcAmount(args, propertyName);
        } else {
            super.propertyChanged(args);
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String fieldName = evt.getFieldName();
        String itemType = itemtypeMap.get(fieldName);
        // Clicks on any cell other than the four mapped amount fields are ignored.
        if(itemType == null)return;
        int rowIndex = evt.getRowIndex();
        String serialno = (String) this.getModel().getValue(formatKey(SERIALNO), rowIndex);
        Map<String, Object> showParams = this.getView().getFormShowParameter().getCustomParams();
        HashMap<String, Object> params = new HashMap<>();
        // The row's Date period is turned back into "yyyy-MM" text, the same form the summary
        // entity stores.
        params.put("taxperiod", DateUtils.format((Date) this.getModel().getValue(formatKey("taxperiod"), rowIndex), "yyyy-MM"));
        params.put(ORG_ID, showParams.get(ORG_ID));
        params.put("startDate", showParams.get(SKSSQQ));
        params.put("endDate", showParams.get(SKSSQZ));
        params.put("taxaccountserialno", serialno);
        params.put("type", "DEDUCT");
        params.put("filedtype", "amountfield");
        params.put("itemtype", itemType);
        params.put("summaryentryname", DRAFT_DEDUCT_SUMMARY);
        params.put("amounttype", fieldName);
        params.put("readonly", showParams.get("readonly"));
        // Passes this plugin as the close listener, so closedCallBack receives the dialog's result
        // under this form id.
        PageShowCommon.showForm(ShowType.Modal, "tcct_detail_tz_dialog", this.getView(), params, this);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Closing the dialog without return data leaves the summaries and the grid untouched.
        if("tcct_detail_tz_dialog".equals(closedCallBackEvent.getActionId()) && closedCallBackEvent.getReturnData()!=null){
            Map<String, Object> map = (Map<String, Object>) closedCallBackEvent.getReturnData();
            String serialno = (String)map.get(SERIALNO);
            //根据行号查询明细数据
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            // Copies the period bounds into the startDate and endDate keys, the names
            // hyperLinkClick sent to the dialog, before getSummary and getTzDetail read the same
            // custom params. The copy stays in the params afterwards.
            customParams.put("startDate", customParams.get(SKSSQQ));
            customParams.put("endDate", customParams.get(SKSSQZ));
            DynamicObject[] summary = DeclareUtil.getSummary(this.getView().getFormShowParameter().getCustomParams(),
                    serialno,
                    DRAFT_DEDUCT_SUMMARY);
            DynamicObject[] tzDetails = DeclareUtil.getTzDetail(this.getView().getFormShowParameter().getCustomParams(), serialno);
            // Writes the adjusted amounts into the summaries, saves them and reloads the grid
            // through showData.
            recalcuSummary(summary, tzDetails);
            //调关联表取数逻辑，刷新汇总表其他字段
            DraftSummaryEngine draftSummaryEngine = new DraftSummaryEngine();
            EngineModel engineModel = new EngineModel((String) customParams.get(ORG_ID), (String) customParams.get(SKSSQQ), (String) customParams.get(SKSSQZ), (String) customParams.get("declaretype"), this.getPageCache());
            // Old engine output is deleted before the engine runs again, so the summary's other
            // fields are regenerated, not duplicated.
            draftSummaryEngine.deleteData(engineModel);
            draftSummaryEngine.runEngine(engineModel);
            // Asks the parent view to run its "updateSummary" client callback so that it reflects
            // the new totals.
            getView().getParentView().addClientCallBack("updateSummary", 0);
            this.getView().updateView(ENTRYENTITY);//刷新分录行
        }
    }

    @Override
    public void saveClick(IPageCache pageCache) {
        IDataModel model = this.getModel();
        int count = model.getEntryRowCount(ENTRYENTITY);
        List<DynamicObject> datas = new ArrayList<>(count);
        // 删除草稿申报表取数规则获取的明细数据
        this.deleteDraftData();
        for(int i = 0; i < count; ++i) {
            DynamicObject data = model.getEntryRowEntity(ENTRYENTITY, i);
            Object taxPeriod = data.get(formatKey("taxperiod"));
            // Each row needs a period, a tax item and a non-blank business name. The first failure
            // shows the message on the parent view and throws, so no row of the batch is saved.
            if(taxPeriod == null){
                this.getView().getParentView().showErrorNotification(ResManager.loadKDString("请选择月份", "DeductionDraftPlugin_4", "taxc-tcct-formplugin", new Object[0]));
                throw new KDBizException(ResManager.loadKDString("请选择月份", "DeductionDraftPlugin_4", "taxc-tcct-formplugin", new Object[0]));
            }
            Object taxItem = data.get(formatKey(TAXITEM));
            if (taxItem == null) {
                this.getView().getParentView().showErrorNotification(ResManager.loadKDString("请选择税目", "DeductionDraftPlugin_1", "taxc-tcct-formplugin", new Object[0]));
                throw new KDBizException(ResManager.loadKDString("请选择税目", "DeductionDraftPlugin_1", "taxc-tcct-formplugin", new Object[0]));
            }
            String bizName = (String) data.get(formatKey(BUSINESSNAME));
            if (StringUtils.isBlank(bizName)) {
                this.getView().getParentView().showErrorNotification(ResManager.loadKDString("请输入业务名称", "DeductionDraftPlugin_3", "taxc-tcct-formplugin", new Object[0]));
                throw new KDBizException(ResManager.loadKDString("请输入业务名称", "DeductionDraftPlugin_3", "taxc-tcct-formplugin", new Object[0]));
            }
            // A row whose primary key already exists in the summary entity is loaded and updated;
            // any other row becomes a new summary object.
            Long pkv = (Long)data.getPkValue();
            DynamicObject summary;
            if (QueryServiceHelper.exists(DRAFT_DEDUCT_SUMMARY, pkv)) {
                summary = BusinessDataServiceHelper.loadSingle(pkv, DRAFT_DEDUCT_SUMMARY);
            } else {
                summary = BusinessDataServiceHelper.newDynamicObject(DRAFT_DEDUCT_SUMMARY);
            }
            // Organisation, period bounds and declaration type come from the given page cache, not
            // from the row, so every saved row shares them.
            summary.set(ORG_ID, pageCache.get(ORG_ID));
            summary.set("taxperiod", DateUtils.format(data.getDate(formatKey("taxperiod")), "yyyy-MM"));
            summary.set(BUSINESSNAME, data.getString(formatKey(BUSINESSNAME)));
            summary.set(TAXITEM, taxItem);
            summary.set(SERIALNO, data.get(formatKey(SERIALNO)));
            summary.set(SKSSQQ, DateUtils.stringToDate(pageCache.get(SKSSQQ)));
            summary.set(SKSSQZ, DateUtils.stringToDate(pageCache.get(SKSSQZ)));
            // Formatted amount strings from the grid are converted back to numbers through
            // DeclareUtil.nolinkBigDecimal.
            summary.set(WTDQSHYJNSK, DeclareUtil.nolinkBigDecimal(data.getString(WTDQSHYJNSK)));
            summary.set(WTDQKCYNSK, DeclareUtil.nolinkBigDecimal(data.getString(WTDQKCYNSK)));
            summary.set(WGDQGJMJ, DeclareUtil.nolinkBigDecimal(data.getString(WGDQGJMJ)));
            summary.set(WGDQKCMJ, DeclareUtil.nolinkBigDecimal(data.getString(WGDQKCMJ)));
            summary.set(WGDQKCYNSK, data.get(WGDQKCYNSK));
            summary.set(DEDUCTTAXCOUNT, data.get(DEDUCTTAXCOUNT));
            summary.set("declaretype", pageCache.get("declaretype"));
            summary.set("datasource", data.get(formatKey("datasource")));
            datas.add(summary);
        }
        // All rows are saved in one call after the loop.
        SaveServiceHelper.save(datas.toArray(new DynamicObject[0]));
    }

    private void calcAmount(PropertyChangedArgs args, String propertyName) {
        ChangeData[] changeData = args.getChangeSet();
        // Only the first change in the change set is examined.
        String newValue = (String)changeData[0].getNewValue();
        int rowIndex = changeData[0].getRowIndex();
        // A cleared cell exits here and leaves the derived amounts as they were.
        if (newValue == null){
            return;
        }
        newValue = DeclareUtil.formatNumeric(newValue);
        // A non-numeric entry restores the old value if that value was numeric, and otherwise
        // empties the cell. Either way the restored value is numeric or null, so another pass
        // through this method recalculates or stops at the null check.
        if (!DeclareUtil.isNumeric(newValue)) {
            this.getView().showErrorNotification(ResManager.loadKDString("请输入正确的数值", "DeductionDraftPlugin_2", "taxc-tcct-formplugin", new Object[0]));
            String oldValue = (String)changeData[0].getOldValue();
            if (DeclareUtil.isNumeric(oldValue)) {
                this.getModel().setValue(propertyName, oldValue, rowIndex);
            } else {
                this.getModel().setValue(propertyName, null, rowIndex);
            }
            return;
        }
        // The rate comes from the row's tax item reference; without a rate, the derived amounts
        // are not touched.
        String proportionaltaxrate = (String)this.getModel().getEntryRowEntity(ENTRYENTITY, rowIndex).get("taxitem1.proportionaltaxrate");
        if (proportionaltaxrate != null) {
            // The calculation reads the current cell values, not newValue, and a blank cell counts
            // as zero.
            String wgdqkcmjStr = DeclareUtil.formatNumeric((String)this.getModel().getValue(WGDQKCMJ,rowIndex));
            BigDecimal wgdqkcmj = org.apache.commons.lang3.StringUtils.isBlank(wgdqkcmjStr) ? BigDecimal.ZERO:new BigDecimal(wgdqkcmjStr);
            BigDecimal wgsysl = DeclareUtil.formatRate(proportionaltaxrate);
            // Worked example: WGDQKCMJ 1000 and a formatted rate of 0.05 give WGDQKCYNSK 50. With
            // WTDQKCYNSK 20, DEDUCTTAXCOUNT is 70.
            BigDecimal wgdqkcynsk = wgdqkcmj.multiply(wgsysl);
            String wtdqkcynskStr = DeclareUtil.formatNumeric((String)this.getModel().getValue(WTDQKCYNSK,rowIndex));
            BigDecimal wtdqkcynsk = StringUtils.isBlank(wtdqkcynskStr)?BigDecimal.ZERO:new BigDecimal(wtdqkcynskStr);
            BigDecimal deducttaxcount = wtdqkcynsk.add(wgdqkcynsk);
            // Both results are rounded half-up to two decimals before they are written, so 12.345
            // becomes 12.35.
            this.getModel().setValue(WGDQKCYNSK, wgdqkcynsk.setScale(2, RoundingMode.HALF_UP), rowIndex);
            this.getModel().setValue(DEDUCTTAXCOUNT, deducttaxcount.setScale(2, RoundingMode.HALF_UP), rowIndex);
        }

    }



    @Override
    public String formatKey(String key) {
        // Turns a base key into its entry field key, for example "taxperiod" into "taxperiod1".
        return key + "1";
    }

    /**
     * Runs only when both arrays are non-empty. For each amount type and tax period, only the
     * first detail's afteramount is used, and it is written to the summary rows of that period.
     * After saving, the grid is reloaded from the database.
     */
    private void recalcuSummary(DynamicObject[] summarys, DynamicObject[] tzDetails) {

        if(summarys!=null && summarys.length>0){
            if(tzDetails!=null && tzDetails.length>0){
            //根据type及所属月份分组
            Map<String, List<DynamicObject>> amounttypeMap = Arrays.stream(tzDetails).collect(Collectors.groupingBy(a -> a.getString("amounttype") + a.getString("taxperiod")));
            for (DynamicObject dynamicObject : summarys) {
                String taxperiod = dynamicObject.getString("taxperiod");
                //税率
                String proportionaltaxrate = dynamicObject.getString("taxitem.proportionaltaxrate");
                //已缴纳税款
                if(amounttypeMap.get(WTDQSHYJNSK + taxperiod)!=null && amounttypeMap.get(WTDQSHYJNSK + taxperiod).size() > 0){
                    // When several details share a key, only the first is applied and the rest are
                    // ignored.
                    List<DynamicObject> details = amounttypeMap.get(WTDQSHYJNSK + taxperiod);
                    BigDecimal wtdqshyjnsk = (BigDecimal)details.get(0).get(AFTERAMOUNT);
                    dynamicObject.set(WTDQSHYJNSK, wtdqshyjnsk.setScale(2, BigDecimal.ROUND_HALF_UP));
                }
                if(amounttypeMap.get(WTDQKCYNSK + taxperiod)!=null && amounttypeMap.get(WTDQKCYNSK + taxperiod).size() > 0){
                    List<DynamicObject> details = amounttypeMap.get(WTDQKCYNSK + taxperiod);
                    BigDecimal wtdqkcynsk = (BigDecimal)details.get(0).get(AFTERAMOUNT);
                    dynamicObject.set(WTDQKCYNSK, wtdqkcynsk.setScale(2, BigDecimal.ROUND_HALF_UP));
                }
                if(amounttypeMap.get(WGDQGJMJ + taxperiod)!=null && amounttypeMap.get(WGDQGJMJ + taxperiod).size() > 0){
                    List<DynamicObject> details = amounttypeMap.get(WGDQGJMJ + taxperiod);
                            BigDecimal wgdqgjmj = (BigDecimal)details.get(0).get(AFTERAMOUNT);
                    dynamicObject.set(WGDQGJMJ, wgdqgjmj.setScale(2, BigDecimal.ROUND_HALF_UP));
                }
                if(amounttypeMap.get(WGDQKCMJ + taxperiod)!=null && amounttypeMap.get(WGDQKCMJ + taxperiod).size() > 0){
                    List<DynamicObject> details = amounttypeMap.get(WGDQKCMJ + taxperiod);
                        BigDecimal wgdqkcmj = (BigDecimal)details.get(0).get(AFTERAMOUNT);
                        dynamicObject.set(WGDQKCMJ, wgdqkcmj.setScale(2, BigDecimal.ROUND_HALF_UP));
                }
                // 本期应抵扣税额：WGDQKCYNSK =  WGDQKCMJ * 税率
                BigDecimal wgsysl = StringUtils.isBlank(proportionaltaxrate)? BigDecimal.ZERO:DeclareUtil.formatRate(proportionaltaxrate);
                // A blank rate counts as zero. For example, WTDQKCYNSK 20 with no rate gives
                // WGDQKCYNSK 0.00 and DEDUCTTAXCOUNT 20.00.
                BigDecimal wgdqkcmj = dynamicObject.getBigDecimal(WGDQKCMJ);
                BigDecimal wgdqkcynsk = wgdqkcmj.multiply(wgsysl);
                // 本期已抵扣：DEDUCTTAXCOUNT  = WTDQKCYNSK + 本期应抵扣税额
                BigDecimal wtdqkcynsk = dynamicObject.getBigDecimal(WTDQKCYNSK);
                // Same formula as calcAmount, applied to the stored summary after the adjusted
                // amounts are in place.
                BigDecimal deducttaxcount = wtdqkcynsk.add(wgdqkcynsk);

                dynamicObject.set(WGDQKCYNSK, wgdqkcynsk.setScale(2,BigDecimal.ROUND_HALF_UP));
                dynamicObject.set(DEDUCTTAXCOUNT, deducttaxcount.setScale(2,BigDecimal.ROUND_HALF_UP));
            }
            // Saves the summaries, then showData reloads the grid from the database so it shows
            // the saved values.
            SaveServiceHelper.save(summarys);
            showData(false);
            }
        }
    }
}
