/*
 * Base form plugin for the tax draft tabs. Each subclass names its tab and entity and supplies
 * display, copy and save. A per-tab "loaded" flag in the page cache makes each tab read from the
 * database only on its first display. Toolbar buttons act only while the plugin's own tab is
 * current. Edits to tax period and tax item are checked on entry rows. A confirmed refetch first
 * rebuilds the rule-generated draft in its own transaction. It then deletes and reruns the summary
 * engine and refreshes the view. Parameters come from the form's custom show parameters and from
 * the parent view's page cache.
 */
package kd.taxc.tcct.formplugin.draft;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.tcct.formplugin.constant.TcctConstants;
import kd.taxc.tcct.formplugin.engine.EngineUtils;
import kd.taxc.tcct.formplugin.onekeygenerate.engine.DraftSummaryEngine;
import kd.taxc.tcct.formplugin.taxaccount.CigaretProducerAccountComputer;

/**
 * Subclasses must return a tab name that matches a tab key in "tabap". The entry grid key is
 * derived as that name plus "entry".
 */
public abstract class AbstractTcctDraftPlugin extends AbstractFormPlugin implements HyperLinkClickListener , TabSelectListener {

    /**
     * This prefix is joined with currentTabName(), so each tab keeps its own flag in the shared
     * page cache.
     */
    private static final String loadKey = "isLoaded";
    public static final String TAXITEM = "taxitem";
    protected static final String DATASOURCE = "datasource";
    protected static final String TAXPERIOD = "taxperiod";
    /**
     * Read from the parent page cache; buildDraftData only runs when this value is "A" or blank.
     */
    private static final String BILL_STATUS = "cache_billstatus";
    private static final String ORGID_KEY = "orgid";
    public abstract String currentTabName();
    public abstract String entityName();
    public abstract void showData(boolean fromDb);
    public abstract void copyEntryRow(int[] selectRows);
    public abstract String formatKey(String key);
    public abstract void saveClick(IPageCache pageCache);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        Tab tab = this.getControl("tabap");
        if(tab!=null){
            tab.addTabSelectListener(this);
        }
        // click() dispatches these four keys, and only while this plugin's tab is current.
        this.addClickListeners(new String[] { "copy", "add", "del", "refetch"});
    }


	/**
	 * @description 新增的时候，新填充的抬头信息也需要加载
	 * @param e
	 */

    public void afterCreateNewData(EventObject e) {
        //在成功新增初始化，绑定，数据填充后触发。
        showData(true);
        // showData(true) runs for every new form, but the summary engine and the loaded flag apply
        // only when this plugin's tab is already current. Setting the flag stops tabSelected from
        // loading the data a second time.
        if (isCurrentTab()) {
            getPageCache().put(loadKey+currentTabName(), Boolean.TRUE.toString());
            // 汇总底稿，编辑页在回调 updateSummary 中显示
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            new DraftSummaryEngine().runEngine(new EngineModel((String)customParams.get("orgid"), (String)customParams.get("skssqq"), (String)customParams.get("skssqz"), (String)customParams.get("declaretype"),getPageCache()));
            // The parent view is asked to call back "updateSummary" with no delay, so the summary
            // shows once the engine has filled it.
            this.getView().getParentView().addClientCallBack("updateSummary", 0);
        }
    }

    public void tabSelected(TabSelectEvent evt) {
        final String tabKey = evt.getTabKey();
        if (StringUtils.equals(currentTabName(), tabKey)) {
            // Data is loaded only the first time the own tab is selected; later selections reuse
            // what is already displayed.
            if (!isLoaded()) {
                this.showData(true);
                getPageCache().put(loadKey+currentTabName(), Boolean.TRUE.toString());
            }
        }
        //没有暂缴款项/预缴税款，不显示重算和规则配置
        if (StringUtils.equals(tabKey,"prepay")) {
            getView().setVisible(Boolean.FALSE,new String[]{"refetch","ruleconf"});
        }else{
            getView().setVisible(Boolean.TRUE,new String[]{"refetch","ruleconf"});
        }
    }

    public void click(EventObject evt) {
        super.click(evt);
        Tab tabap = this.getControl("tabap");
        if(null!=tabap) {
            String currentTab = tabap.getCurrentTab();
            // Clicks are ignored when there is no "tabap" control or another tab is current.
            if(StringUtils.equals(currentTab,currentTabName())) {
                String key = ((Control) evt.getSource()).getKey();
                if ("copy".equals(key)) {
                    copyEntryRow();
                } else if ("add".equals(key)) {
                    addEntryRow();
                } else if ("del".equals(key)) {
                    deleteEntryRow();
                }else if ("refetch".equals(key)) {
                    refetch();
                }
            }
        }
    }

    public void propertyChanged(PropertyChangedArgs args) {
        String propertyName = args.getProperty().getName();
        // Matched by prefix, so subclass column keys built with formatKey("taxperiod") are
        // covered. Only the first entry of the change set is examined.
        if (propertyName.startsWith("taxperiod")) {
            ChangeData[] changeData = args.getChangeSet();
            Date newValue = (Date) changeData[0].getNewValue();
            int rowIndex = changeData[0].getRowIndex();
            // Clearing the field is always accepted without checks.
            if (newValue == null) {
                return;
            }

            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
            Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));
            // Without both period bounds no check is possible, so an error is shown and the new
            // value is cleared.
            if (skssqq == null || skssqz == null) {
                getView().showErrorNotification(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u6240\u5c5e\u7a0e\u671f\u8d77\u6b62", "AbstractTcctDraftPlugin_0",
                        "taxc-tcct-formplugin", new Object[0]));
                //未选择所属税期起止，清空
                this.getModel().setValue(propertyName, null,rowIndex);
                return;
            }

            //如果不在时间区间内，清空
            if (newValue.compareTo(skssqq) < 0 || newValue.compareTo(skssqz) > 0) {
                getView().showErrorNotification(String.format(ResManager.loadKDString("\u6708\u4efd\u5fc5\u987b\u5728\u4e4b\u95f4%1$s\u81f3%2$s\u4e4b\u95f4", "AbstractTcctDraftPlugin_1",
                        "taxc-tcct-formplugin", new Object[0]), DateUtils.format(skssqq), DateUtils.format(skssqz)));
                Date oldValue = (Date) changeData[0].getOldValue();
                if (oldValue != null && oldValue.compareTo(skssqq) >= 0 && oldValue.compareTo(skssqz) <= 0) {
                    this.getModel().setValue(propertyName,oldValue,rowIndex);
                } else {
                    this.getModel().setValue(propertyName, null, rowIndex);
                }
            }

        } else if(propertyName.startsWith(TAXITEM)){
            ChangeData[] changeSet = args.getChangeSet();
            DynamicObject newValue = (DynamicObject) changeSet[0].getNewValue();
            if(newValue==null){
                return;
            }
            String number = newValue.getString("number");
            int rowIndex = changeSet[0].getRowIndex();

            //检验税目是否属于烟类税
            String declareType = getParentPageCache().get("declaretype");
            if ("xfs".equals(declareType)) {
                if (!TcctConstants.getTaxItemSCList().contains(number)) {
                    getView().showErrorNotification(ResManager.loadKDString("\u6240\u9009\u62e9\u7684\u7a0e\u76ee\u4e0d\u5c5e\u4e8e\u3010\u70df\u7c7b\u6d88\u8d39\u7a0e\u3011\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9",
                            "AbstractTcctDraftPlugin_5", "taxc-tcct-formplugin", new Object[0]));
                    this.getModel().setValue(propertyName, null, rowIndex);
                }
            }else{
                if (!TcctConstants.getTaxItemPFList().contains(number)) {
                    getView().showErrorNotification(ResManager.loadKDString("\u6240\u9009\u62e9\u7684\u7a0e\u76ee\u4e0d\u5c5e\u4e8e\u3010\u5377\u70df\u6279\u53d1\u6d88\u8d39\u7a0e\u3011\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9",
                            "AbstractTcctDraftPlugin_6", "taxc-tcct-formplugin", new Object[0]));
                    this.getModel().setValue(propertyName, null, rowIndex);
                }
            }


        }
    }
    private void copyEntryRow() {
        if (isCurrentTab()) {
            String entry = currentTabName()+"entry";
            EntryGrid entryGrid = this.getControl(entry);
            int[] selectRows = entryGrid.getSelectRows();
            // At least one row must be selected; the subclass overload receives the selected
            // indexes as given by the grid.
            if (selectRows.length == 0) {
                getView().showErrorNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u9700\u8981\u590d\u5236\u7684\u884c", "AbstractTcctDraftPlugin_4",
                        "taxc-tcct-formplugin", new Object[0]));
                return;
            }
            this.copyEntryRow(selectRows);
        }
    }

    private void addEntryRow() {
        IDataModel model = this.getModel();
        if (isCurrentTab()) {
            String entry = currentTabName()+"entry";
            int newEntryRow = model.createNewEntryRow(entry);
            // The new row inherits the tax period of the row just before it.
            Object taxPeriod = this.getModel().getValue(this.formatKey("taxperiod"), newEntryRow - 1);
            model.setValue(this.formatKey("taxperiod"), taxPeriod, newEntryRow);
        }
    }

    private void deleteEntryRow() {
        IDataModel model = this.getModel();
        if (isCurrentTab()) {
            String entry = currentTabName()+"entry";
            EntryGrid entryGrid = this.getControl(entry);
            // Cloning keeps the grid's own array unchanged by the sort. For selected rows {3,1},
            // sorting gives {1,3}. Row 3 is deleted first, so index 1 still points to the intended
            // row.
            int[] selectRows = entryGrid.getSelectRows().clone();
            //从后往前删除，避免删除后行号前移
            Arrays.sort(selectRows);
            for (int i = selectRows.length - 1; i >= 0; i--) {
                int row = selectRows[i];
                String source = (String) model.getValue(this.formatKey("datasource"), row);
                // Rows whose data source is "1" are never deleted here. existsDraftRuleData treats
                // "1" as rule-generated data.
                if (!"1".equals(source)) {
                    model.deleteEntryRow(entry, row);
                }
            }
        }
    }

    /**
     * Visible to subclasses in this package. The value is formatted with the given precision. Rows
     * with source "2" get a "<nolink>" prefix, so their cell shows no link; every other source is
     * returned as formatted.
     */
    String formatData(BigDecimal value, String source, String precision) {
        String data = BigDecimalUtil.format(value, precision);
        //手工录入的数据不显示链接
        if ("2".equals(source)) {
            return "<nolink>" + data;
        } else {
            return data;
        }
    }

    void deleteDraftData() {
    	FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Date skssqq = DateUtils.stringToDate((String) formShowParameter.getCustomParam("skssqq"));
        Date skssqz = DateUtils.stringToDate((String) formShowParameter.getCustomParam("skssqz"));
        // The organisation parameter must be numeric text, because Long.parseLong throws on null
        // or non-numeric input.
        QFilter qFilterOrg = new QFilter("orgid", "=", Long.parseLong((String) formShowParameter.getCustomParam("orgid")));
        QFilter qFilterPeriod = new QFilter("skssqq", "=", skssqq).and(new QFilter("skssqz", "=", skssqz));
        QFilter declaretype = new QFilter("declaretype", "=", formShowParameter.getCustomParam("declaretype"));
        // Deletes every record of the subclass entity that matches the organisation, the exact
        // period start and end, and the declare type.
        DeleteServiceHelper.delete(this.entityName(), new QFilter[] { qFilterOrg, qFilterPeriod,declaretype});
    }


    boolean isCurrentTab() {
        Tab control =this.getControl("tabap");
        // Returns false when the form has no "tabap" control, which disables copy, add, delete and
        // the first-load path.
        if(null!=control){
            String currentTab = control.getCurrentTab();
            return currentTabName().equals(currentTab);
        }else{
            return false;
        }
    }

    /**
     * @description 判断是否存在规则生成的底稿数据
     */
    boolean existsDraftRuleData() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Date skssqq = DateUtils.stringToDate((String) formShowParameter.getCustomParam("skssqq"));
        Date skssqz = DateUtils.stringToDate((String) formShowParameter.getCustomParam("skssqz"));
        QFilter qFilterOrg = new QFilter("orgid", "=", Long.parseLong((String) formShowParameter.getCustomParam("orgid")));
        QFilter qFilterPeriod = new QFilter("skssqq", "=", skssqq).and(new QFilter("skssqz", "=", skssqz));
        QFilter qFilterSource=new QFilter("datasource", "=", "1");
        String declareType=(String) formShowParameter.getCustomParam("declaretype");
        // Falls back to the "templatetype" parameter when no declare type was passed.
        if(StringUtils.isBlank(declareType)){
            declareType=(String) getView().getFormShowParameter().getCustomParam("templatetype");
        }
        QFilter declaretype = new QFilter("declaretype", "=", declareType);
        // Only rows with data source "1" count, under the same organisation, exact period and
        // declare-type filters that deleteDraftData uses.
        return QueryServiceHelper.exists(this.entityName(), new QFilter[] { qFilterOrg, qFilterPeriod,qFilterSource,declaretype });
    }

    /**
     * @description 调用规则生成底稿
     */
    void buildDraftData() {
        IPageCache pageCache = getParentPageCache();
        // Unlike deleteDraftData, every input here comes from the parent page cache rather than
        // the show parameters.
        String billStatus = pageCache.get(BILL_STATUS);
        if ("A".equals(billStatus) || StringUtils.isBlank(billStatus)) {
            String orgId = pageCache.get(ORGID_KEY);
            String startdate = pageCache.get("skssqq");
            String enddate = pageCache.get("skssqz");
            // A missing organisation ends the method silently; confirmCallBack shows the error to
            // the user before calling this method.
            if (orgId == null) {
                return;
            }
            EngineModel engineModel = new EngineModel(orgId,startdate, enddate, pageCache.get("declaretype"),pageCache);
            // requiresNew gives the ledger recompute and the engine run their own transaction, so
            // they commit or roll back together. Any Throwable marks the rollback and is rethrown
            // wrapped in a RuntimeException. The transaction ends when the handle closes.
            try (TXHandle h = TX.requiresNew()) {
                try {
                    //更新重算卷烟生产企业辅助台账
                    CigaretProducerAccountComputer accountComputer = new CigaretProducerAccountComputer();
                    accountComputer.compute(DateUtils.stringToDate(startdate), DateUtils.stringToDate(enddate), Lists.newArrayList(Long.valueOf(orgId)));

                    EngineUtils.execute(RequestContext.getOrCreate(),engineModel, currentTabName());
                } catch (Throwable t) {
                    h.markRollback();
                    throw new RuntimeException(t);
                }
            }
        }
    }

    /**
     * An absent or blank flag counts as not loaded.
     */
    private boolean isLoaded() {
        final String loaded = this.getPageCache().get(loadKey+currentTabName());
        if (StringUtils.isNotBlank(loaded)) {
            return Boolean.parseBoolean(loaded);
        }
        return false;
    }

    /**
     * Fetched lazily from the parent view on first use, then reused for the life of this plugin
     * instance.
     */
    private IPageCache parentPageCache;

    private IPageCache getParentPageCache() {
        if(parentPageCache==null){
            parentPageCache= this.getView().getParentView().getService(IPageCache.class);
        }
        return parentPageCache;
    }

    private void refetch() {
        // Only shows the confirmation dialog. The work runs in confirmCallBack, under the callback
        // id "refetch".
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("refetch", this);
        HashMap<Integer, String> btnNameMaps = new HashMap<>();
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("\u53d6\u6d88", "AbstractTcctDraftPlugin_8", "taxc-tcct-formplugin", new Object[0]));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("\u786e\u8ba4", "AbstractTcctDraftPlugin_9", "taxc-tcct-formplugin", new Object[0]));
        MessageBoxOptions options = MessageBoxOptions.OKCancel;
        String msg = ResManager.loadKDString("\u91cd\u65b0\u8ba1\u7b97\u5c06\u5bfc\u81f4\u539f\u6709\u5e95\u7a3f\u6570\u636e\u88ab\u6e05\u7a7a\u4e14\u91cd\u65b0\u8ba1\u7b97\uff0c\u662f\u5426\u8981\u6267\u884c\u6b64\u64cd\u4f5c\uff1f", "AbstractTcctDraftPlugin_10", "taxc-tcct-formplugin", new Object[0]);
        getView().showConfirm(msg, "", options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
    }

    public void confirmCallBack(MessageBoxClosedEvent e) {
        String callBackId = e.getCallBackId();
        //重新取数据
        if ("refetch".equals(callBackId) && e.getResult() == MessageBoxResult.Yes) {
            try {
                // Pauses for one second before rebuilding. An interruption is ignored and
                // processing continues.
                Thread.sleep(1000L);
            } catch (InterruptedException interrupted) {
            }
            Tab tab = this.getControl("tabap");
            if (null!=tab) {
                String orgId = getParentPageCache().get(ORGID_KEY);

                // Checked here so the user sees an error; buildDraftData would otherwise return
                // without any message.
                if(orgId==null){
                    getView().showErrorNotification(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u7a0e\u52a1\u7ec4\u7ec7", "AbstractTcctDraftPlugin_7",
                            "taxc-tcct-formplugin", new Object[0]));
                    return;
                }
                // The draft rebuild finishes and closes its transaction first. The summary is then
                // deleted and recomputed from the show-parameter values, and finally the view is
                // refreshed to display the result.
                buildDraftData();
                Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
                DraftSummaryEngine draftSummaryEngine = new DraftSummaryEngine();
                EngineModel engineModel = new EngineModel((String)customParams.get("orgid"), (String)customParams.get("skssqq"), (String)customParams.get("skssqz"), (String)customParams.get("declaretype"),getPageCache());
                draftSummaryEngine.deleteData(engineModel);
                draftSummaryEngine.runEngine(engineModel);
                this.getView().invokeOperation("refresh");
            }
        }
    }

}
