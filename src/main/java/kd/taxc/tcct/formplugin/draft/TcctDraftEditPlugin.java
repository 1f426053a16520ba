/*
 * Consumption-tax draft edit form built on AbstractDraftPlugin: it reads the organisation's tax
 * card for tax items in force during the period, offers "xfs" and/or "xfsjypf" in the declaretype
 * combo from those items, and loads draft data only for those two types. The chosen declaretype is
 * also kept in the page cache, and getTemplateType reads it from there to choose "draft_xfs" or
 * "draft_xfsjypf", so the cache must be filled before template-keyed lookups run. Saving runs in
 * one new transaction: a status record, the main draft bill, each child "DraftPlugin" page's
 * saveClick, the summary engine, a rebuild of the entry grid from the cached "summary" JSON, then
 * one persisted total row.
 */
package kd.taxc.tcct.formplugin.draft;

import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.assist.AssistService;
import kd.taxc.bdtaxr.common.dto.DraftPluginDto;
import kd.taxc.bdtaxr.common.taxdeclare.TaxStepsConstant;
import kd.taxc.bdtaxr.common.taxdeclare.draft.AbstractDraftPlugin;
import kd.taxc.bdtaxr.common.taxdeclare.draft.DraftConstant;
import kd.taxc.bdtaxr.common.taxdeclare.draft.StatusUtils;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgCheckUtil;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcct.formplugin.constant.TcctConstants;
import kd.taxc.tcct.formplugin.onekeygenerate.engine.DraftSummaryEngine;
import kd.taxc.tcct.formplugin.utils.DeclareUtil;

public class TcctDraftEditPlugin extends AbstractDraftPlugin {

    /**
     * Used both as the toolbar item key matched in itemClick and as the operation key that
     * refresh() invokes.
     */
    public static final String REFRESH = "refresh";
    /**
     * Entity that saveSummary writes one total row to per org, declare type and period, and that
     * deleteSummaryData clears for the same keys.
     */
    public static final String SUMMARY_ENTRY = "tcct_draft_edit_summary";
    /**
     * Key of the entry grid holding the per-row summary figures that clientCallBack fills and
     * saveSummary totals.
     */
    private static final String ENTRYENTITY = "entryentity";
    public TcctDraftEditPlugin() {
        // Hands the declare page map from TaxStepsConstant.getTcctDg() to the base class when the
        // plugin is built.
        super.setDeclarePageMap(TaxStepsConstant.getTcctDg());
    }

    @Override
    protected boolean doCustomInAfterCreateNewData(String orgId, String skssqq, String skssqz) {
        // The combo is refilled before the empty check, so with no valid items it ends up with an
        // empty list and the method returns false after the error notification.
        List<DynamicObject> validTaxItem = getValidTaxItem(DateUtils.stringToDate(skssqq),DateUtils.stringToDate(skssqz));
        setDeclareTypeRange(validTaxItem);
        if (CollectionUtils.isEmpty(validTaxItem)){
            getView().showErrorNotification(ResManager.loadKDString("税种卡片没有可用税目，请前往税种卡片进行配置！", "TcctDraftEditPlugin_0", "taxc-tcct-formplugin"));
            return false;
        }
        // A false result also stops the base flow; validType has already shown its own tip.
        return validType(this.getModel().getValue("declaretype"));
    }

    @Override
    protected void setRuleCode() {
        String draftNumberPrefix = DraftConstant.getDraftNumberPrefix(getTemplateType());
        String draftNumber = (String) this.getModel().getValue("draftnumber");
        // A draft number whose prefix does not match the current template type, such as one made
        // for "xfs" after switching to "xfsjypf", gets the refreshDraftNumber flag set before
        // super.setRuleCode runs.
        if (StringUtils.isNotBlank(draftNumber) && !draftNumber.startsWith(draftNumberPrefix)) {
            this.getView().getFormShowParameter().setCustomParam("refreshDraftNumber", Boolean.TRUE);
        }

        super.setRuleCode();

		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();

        // Unless orgid, skssqq and skssqz are all passed in, the declare type is left as it is.
        if(customParams.get("orgid") == null ||
                customParams.get("skssqq") == null ||
                (customParams.get("skssqz") == null)){
            return ;
        }
        // 传递的类别优先级最高
        String declareType = (String) customParams.get("declaretype");
         // With no explicit type, the template type decides: "draft_xfsjypf" gives "xfsjypf" and
         // any other non-blank template gives "xfs"; if both are blank nothing is set.
         if(StringUtils.isBlank(declareType)){
            // 按照草稿模版区分进行自动的赋值
            String templateType = (String) customParams.get("templatetype");
            if(StringUtils.isNotBlank(templateType)){
                if ("draft_xfsjypf".equals(templateType)) {
                    declareType = "xfsjypf";
                } else{
                    declareType = "xfs";
                }
            }
        }
        if(StringUtils.isNotBlank(declareType)){
            this.getModel().setValue("declaretype",declareType);
        }

    }

    @Override
    protected void loadData(Date startDate, Date endDate) {
        // The period comes from the page cache, not from the startDate and endDate arguments,
        // which are only passed on to super.loadData.
        String skssqq = getPageCache().get("skssqq");
        String skssqz = getPageCache().get("skssqz");
        Date skssqqDate = DateUtils.stringToDate(skssqq);
        // The end date is parsed with an explicit "yyyy-MM-dd" pattern, while the start date uses
        // the default parse.
        Date skssqzDate = DateUtils.stringToDate(skssqz,"yyyy-MM-dd");

        // Valid items and the combo are recomputed on every load, so a period change can alter
        // which declare types are offered.
        List<DynamicObject> validTaxItem = getValidTaxItem(skssqqDate,skssqzDate);
        setDeclareTypeRange(validTaxItem);
        if (CollectionUtils.isEmpty(validTaxItem)){
            getView().showErrorNotification(ResManager.loadKDString("税种卡片没有可用税目，请前往税种卡片进行配置！", "TcctDraftEditPlugin_0", "taxc-tcct-formplugin"));
            return;
        }
        if(!validType(this.getModel().getValue("declaretype"))){
            return ;
        }
        // 计算时间一样，才去计算
        Date qq = (Date)this.getModel().getValue("skssqq");
        Date qz = (Date)this.getModel().getValue("skssqz");
        if(qz != null){
            Calendar calendar = Calendar.getInstance();
            // Hour, minute and second are zeroed so the model's end date is compared on its date
            // part with the one parsed from the cache.
            calendar.setTime(qz);
            calendar.set(Calendar.HOUR_OF_DAY,0);
            calendar.set(Calendar.MINUTE,0);
            calendar.set(Calendar.SECOND,0);
            qz = calendar.getTime();
        }

        // Base loading runs only when both model dates equal the cached ones; if either differs,
        // nothing is loaded.
        if(Objects.equals(skssqqDate,qq) && Objects.equals(skssqzDate,qz)){
            super.loadData(startDate, endDate);
        }

    }

    @Override
    protected void setButtonVisible(String focuspage) {
        // The save, submit and createsbb buttons are always shown, but save is enabled only while
        // the cached bill status is "A" or absent; any other status disables it.
        this.getView().setVisible(Boolean.TRUE, new String[]{"save", "submit", "createsbb"});
        if("A".equals(getPageCache().get("cache_billstatus")) || StringUtils.isBlank(getPageCache().get("cache_billstatus"))) {
            this.getView().setEnable(Boolean.TRUE, new String[]{"save"});
        } else {
            this.getView().setEnable(Boolean.FALSE, new String[]{"save"});
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Both period dates are read up front and are used only by the declaretype branch.
        String name = e.getProperty().getName();
        Date startDate = (Date) this.getModel().getValue("skssqq");
        Date endDate =  (Date) this.getModel().getValue("skssqz");

        // A declaretype change is handled here alone and never reaches super.propertyChanged;
        // every other property goes to the base.
        if ("declaretype".equals(name)) {
            ChangeData[] changeData = e.getChangeSet();
            String declareType = (String) changeData[0].getNewValue();
            // A blank new value, which setDeclareTypeRange produces on purpose before assigning
            // the default, is ignored here.
            if( StringUtils.isBlank(declareType)){
                return ;
            }
            if(!validType(declareType)){
                return ;
            }
            // The old draft number is cleared because it carries the prefix of the previous
            // template type.
            this.getModel().setValue("draftnumber",null);

            // Stored in both the page cache, read by getTemplateType and saveSummary, and the show
            // parameters, read by setRuleCode and refresh.
            getPageCache().put("declaretype",declareType);
            this.getView().getFormShowParameter().setCustomParam("declaretype",declareType);

            // When this license check returns true, data is not reloaded.
            if(OrgCheckUtil.withoutLicenseCheck(this.getView(),
                    this.getPageCache().get("orgid"), this.getView().getFormShowParameter().getAppId(), "xfs")){
                return;
            }
            // Data is reloaded only for a valid date pair, and loadData still checks the dates
            // against the cached period.
            if(isValidDates(startDate, endDate)){
                loadData(startDate,endDate);
            }
        } else {
            super.propertyChanged(e);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // The base handles the click first; only the REFRESH key adds the extra refresh step here.
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if(REFRESH.equals(itemKey)){
            refresh();
        }
    }

    @Override
    protected void refresh() {
        // Org must be set; getString is called on it without a null check.
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        String orgId = org.getString("id");
        this.getView().getFormShowParameter().setCustomParam("orgid",orgId);
        this.getView().getFormShowParameter().setCustomParam("declaretype",this.getModel().getValue("declaretype"));
        // The period is formatted back to strings because setRuleCode and the base read skssqq and
        // skssqz from the show parameters.
        this.getView().getFormShowParameter().setCustomParam("skssqq", DateUtils.format((Date) this.getModel().getValue("skssqq")));
        this.getView().getFormShowParameter().setCustomParam("skssqz", DateUtils.format((Date) this.getModel().getValue("skssqz")));
        this.getView().invokeOperation(REFRESH);

    }

    @Override
    public void clientCallBack(ClientCallBackEvent evt) {
        // Called both from the client and directly from save, which needs the grid rebuilt before
        // saveSummary totals it.
        String name = evt.getName();
        // 重新拉取一下
        if("updateSummary".equals(name)){
            String summaryStr = getPageCache().getBigObject("summary");

            if(StringUtils.isNotBlank(summaryStr)){
                // Each array element is turned into a JSONObject, so element i becomes grid row i.
                List<JSONObject> summary = JSONObject.parseArray(summaryStr)
                        .stream().map(o -> (JSONObject)JSONObject.toJSON(o)).collect(Collectors.toList());
                // The rebuild runs between beginInit and endInit, with one updateView of the grid
                // at the end.
                this.getModel().beginInit();

                // Old rows are deleted first so that row index i matches summary index i in
                // setValue calls.
                this.getModel().deleteEntryData(ENTRYENTITY);
                // 计算行
                for(int i=0; i < summary.size();i++){
                    JSONObject jo = summary.get(i);

                    this.getModel().createNewEntryRow(ENTRYENTITY);

                    // Every key of the JSON object is written as a field of row i, so keys must
                    // match grid field names.
                    for(String key:jo.keySet()){
                        this.getModel().setValue(key,jo.get(key),i);
                    }

                    BigDecimal ynse = jo.getBigDecimal("ynse") ;
                    // Missing amounts count as zero so the subtractions below never meet null.
                    ynse = ynse == null ? BigDecimal.ZERO : ynse;
                    BigDecimal kcsehj = jo.getBigDecimal("kcsehj") ;
                    kcsehj = kcsehj == null ? BigDecimal.ZERO : kcsehj;
                    BigDecimal jmse = jo.getBigDecimal("jmse") ;
                    jmse = jmse == null ? BigDecimal.ZERO : jmse;
                    BigDecimal yjse = jo.getBigDecimal("yjse");
                    yjse = yjse == null ? BigDecimal.ZERO : yjse;

                    BigDecimal ybtse;
                    // With ynse 100, kcsehj 20, jmse 10 and yjse 5 both differences are positive,
                    // so ybtse is 100-20-10-5 = 65; with jmse 120 the second test fails and ybtse
                    // is 100-20-5 = 75, leaving jmse out.
                    if(ynse.subtract(kcsehj).compareTo(BigDecimal.ZERO) > 0 &&  ynse.subtract(jmse).compareTo(BigDecimal.ZERO) > 0){
                        ybtse =  ynse.subtract(kcsehj).subtract(jmse).subtract(yjse);
                    } else{
                        ybtse = ynse.subtract(kcsehj).subtract(yjse);
                    }
                    this.getModel().setValue("ybtse", ybtse,i);
                    // 计算各种值
                    BigDecimal cswhjssRate = getRate("CSWHJSS");
                    BigDecimal cjs = ybtse.multiply(cswhjssRate).divide(new BigDecimal(100), 2, RoundingMode.HALF_UP);
                    this.getModel().setValue("cjs", cjs,i);

                    BigDecimal jyfjRate = getRate("JYFFJ");
                    BigDecimal jyffj = ybtse.multiply(jyfjRate).divide(new BigDecimal(100), 2, RoundingMode.HALF_UP);
                    this.getModel().setValue("jyffj",jyffj,i); // 教育费附加

                    BigDecimal dfjyfjRate = getRate("DFJYFJ");
                    BigDecimal dfjyfj = ybtse.multiply(dfjyfjRate).divide(new BigDecimal(100), 2, RoundingMode.HALF_UP);
                    this.getModel().setValue("dfjyfj",dfjyfj,i); // 地方教育费附加
                }
                this.getModel().endInit();
                this.getView().updateView(ENTRYENTITY);
            }
        }
    }

    /** 获取消费税期限*/
    protected String[] getTaxLimits() {
        // With no cached orgid the tax card is looked up with "0".
        String orgId = getPageCache().get("orgid") != null ?
                getPageCache().get("orgid") : "0";
        DynamicObject taxCard = DeclareUtil.getTaxCard(orgId);
        if(taxCard!=null) {
            DynamicObjectCollection categoryentryentity = taxCard.getDynamicObjectCollection("categoryentryentity");
            // Only the first "xfs" category entry's deadline counts: "aysb" allows month only,
            // "ajsb" season only, and anything else, or no card or entry, allows both.
            List<DynamicObject> taxtypes = categoryentryentity.stream().filter(s -> "xfs".equals(s.getString("taxtype"))).collect(Collectors.toList());
            if (!CollectionUtils.isEmpty(taxtypes)) {
                String deadline = taxtypes.get(0).getString("deadline");
                if ("aysb".equals(deadline)) {
                    return new String[]{"month"};
                }
                if ("ajsb".equals(deadline)) {
                    return new String[]{"season"};
                }
            }
        }
        return new String[]{"month", "season"};
    }


    private BigDecimal getRate(String number){
        // Org and period come from the model rather than the page cache, and org must not be null.
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        String orgId = org.getString("id");
        Date startDate = (Date) this.getModel().getValue("skssqq");
        Date endDate =  (Date) this.getModel().getValue("skssqz");
        String skssqq = DateUtils.format(startDate);
        String skssqz = DateUtils.format(endDate);

        List<String> deductionRateList = AssistService.queryAssistParams(number, orgId, skssqq, skssqz);
        // Only the first returned value is used, and it must parse as a BigDecimal; an empty
        // result gives zero.
        return CollectionUtils.isEmpty(deductionRateList)? BigDecimal.ZERO:new BigDecimal(deductionRateList.get(0));
    }


    /**
     * 保存单据，并调用子页面插件的保存。
     */
    public void save(){
        // The child view is found through the page id cached under "declarepageid"; its plugin
        // proxy and page cache drive the reflective saves below.
        String pageid = getPageCache().get("declarepageid");
        IFormView childView = this.getView().getView(pageid);
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        String orgId = org.getString("id");
        // 这边就主要是调用子页面的保存
        FormViewPluginProxy pluginProxy = childView.getService(FormViewPluginProxy.class);
        IPageCache childPageCache = childView.getService(IPageCache.class);
        Date startDate = (Date) this.getModel().getValue("skssqq");
        Date endDate =  (Date) this.getModel().getValue("skssqz");
        String skssqq = DateUtils.format(startDate);
        String skssqz = DateUtils.format(endDate);

        // The child cache gets the same formatted period and declare type so each child saveClick
        // reads values matching the main bill.
        childPageCache.put("skssqq",skssqq);
        childPageCache.put("skssqz",skssqz);
        childPageCache.put("declaretype",(String) this.getModel().getValue("declaretype"));

        List<IFormPlugin> pluginList = pluginProxy.getPlugIns();
        // 开启事务
        try (TXHandle h = TX.requiresNew()) {
            try {
                // 这边是保存状态，不保存具体的数据。
                StatusUtils.createStatus(getTemplateType(),
                        getPageCache().get("orgid"),
                        getPageCache().get("skssqq"),
                        getPageCache().get("skssqz"), "1", "nssb", null);
                // 保存主单
                saveDraftMain(orgId,skssqq,skssqz);
                // Child plugins are found by name suffix, and saveClick is called by reflection.
                // Each one must declare a public saveClick(IPageCache), or getMethod throws, the
                // whole save rolls back and the failure is rethrown.
                for (IFormPlugin plugin : pluginList) {
                    String name = plugin.getPluginName();
                    if (name.endsWith("DraftPlugin")) {
                        Class<?> pluginClass = plugin.getClass();
                        Method saveClick = pluginClass.getMethod("saveClick", IPageCache.class);
                        saveClick.invoke(plugin, childPageCache);
                    }
                }
                // 保存总的summary：先按子页面刚保存的底稿重新汇总
                new DraftSummaryEngine().runEngine(new EngineModel(orgId, skssqq, skssqz, (String) this.getModel().getValue("declaretype"), getPageCache()));
                // Calling clientCallBack directly rebuilds the grid from the cached summary, so
                // saveSummary totals the fresh rows instead of stale ones.
                clientCallBack(new ClientCallBackEvent(this.getView(), "updateSummary"));
                saveSummary();

                this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "TcctDraftEditPlugin_5", "taxc-tcct-formplugin"));
                // After the success notice the form refreshes with the current org, type and
                // period.
                refresh();
            } catch (Throwable ex) {
                h.markRollback();
                throw new RuntimeException(ex);
            }
        }
    }

    private void saveDraftMain(String orgId, String startdate, String enddate){
        // The existing bill is found by template type, org, period and the "nssb" marker, the same
        // keys saveSummary uses.
        DynamicObject billObject = this.queryDraftBillObject(this.getTemplateType(),
                orgId,
                startdate,
                enddate,
                "nssb");
        DynamicObject dynamicObject;
        // A new bill starts at status "A" with period, org and template type; orgId must parse as
        // a long.
        if (billObject == null) {
            dynamicObject = BusinessDataServiceHelper.newDynamicObject(getDraftBillName());
            dynamicObject.set("billstatus", "A");
            dynamicObject.set("startdate", DateUtils.stringToDate(startdate));
            dynamicObject.set("enddate", DateUtils.stringToDate(enddate));
            dynamicObject.set("org", Long.valueOf(orgId));
            dynamicObject.set("templatetype", this.getTemplateType());
        } else {
            // An existing bill is fully reloaded by id so that saving keeps its other fields.
            dynamicObject = BusinessDataServiceHelper.loadSingle(billObject.get("id"), getDraftBillName());
        }

        // Draft number and declare type are written on both paths, so a type switch updates an
        // existing bill.
        dynamicObject.set("billno", this.getModel().getValue("draftnumber"));
        dynamicObject.set("type", this.getModel().getValue("declaretype"));
        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
    }


    private void saveSummary(){
        IPageCache pageCache = this.getPageCache();
        IDataModel model = this.getModel();
        // 拿到行
        int count = model.getEntryRowCount(ENTRYENTITY);
        // All rows are folded into a single summary object, so the list always holds one entry.
        List<DynamicObject> datas = new ArrayList<>(count);
        // 先删除已有的汇总数据
        this.deleteSummaryData();

        DynamicObject summary = BusinessDataServiceHelper.newDynamicObject(SUMMARY_ENTRY);

        String orgId = pageCache.get("orgid");
        summary.set("orgid",orgId);

        String startdate = pageCache.get("skssqq");
        String enddate = pageCache.get("skssqz");



        summary.set("skssqq", DateUtils.stringToDate(startdate));
        summary.set("skssqz", DateUtils.stringToDate(enddate));
        DynamicObject billObject = this.queryDraftBillObject(this.getTemplateType(),
                orgId, startdate, enddate,"nssb");
        // The draft bill must already exist for these keys; get is called on the query result
        // without a null check.
        summary.set("theid",billObject.get("id"));
        summary.set("draftnumber", this.getModel().getValue("draftnumber"));
        summary.set("declaretype",pageCache.get("declaretype"));


        BigDecimal ynse =  BigDecimal.ZERO;
        BigDecimal kcsehj =  BigDecimal.ZERO;
        BigDecimal jmse =  BigDecimal.ZERO;
        BigDecimal yjse =  BigDecimal.ZERO;
        BigDecimal ybtse =  BigDecimal.ZERO;

        BigDecimal cjs =  BigDecimal.ZERO;

        BigDecimal jyffj =  BigDecimal.ZERO;
        BigDecimal dfjyfj =  BigDecimal.ZERO;

        // 按行汇总
        for(int i=0;i<count;i++){
            ynse = ynse.add((BigDecimal) model.getValue("ynse", i));
            kcsehj = kcsehj.add((BigDecimal) model.getValue("kcsehj", i));
            jmse = jmse.add((BigDecimal) model.getValue("jmse", i));

            yjse = yjse.add((BigDecimal) model.getValue("yjse", i));
            ybtse = ybtse.add((BigDecimal) model.getValue("ybtse", i));

            cjs = cjs.add((BigDecimal) model.getValue("cjs", i));
            jyffj = jyffj.add((BigDecimal) model.getValue("jyffj", i));
            dfjyfj = dfjyfj.add((BigDecimal) model.getValue("dfjyfj", i));
        }
        summary.set("ynse",ynse);
        summary.set("kcsehj",kcsehj);
        summary.set("jmse",jmse);
        summary.set("yjse",yjse);
        summary.set("ybtse",ybtse);

        summary.set("cjs",cjs);
        summary.set("jyffj",jyffj);
        summary.set("dfjyfj",dfjyfj);

        datas.add(summary);

        SaveServiceHelper.save(datas.toArray(new DynamicObject[0]));
    }


    private void deleteSummaryData(){
        IPageCache pageCache = this.getPageCache();
        Date startDate = DateUtils.stringToDate(pageCache.get("skssqq"));
        Date endDate = DateUtils.stringToDate(pageCache.get("skssqz"));
        QFilter orgFilter = new QFilter("orgid", QCP.equals,
                Long.parseLong(pageCache.get("orgid"))); // 组织 id
        QFilter declareTypeFilter = new QFilter("declaretype", QCP.equals,
                pageCache.get("declaretype")); // 类型
        // Only rows whose period exactly equals the cached start and end dates are matched.
        QFilter skssqqzFilter = new QFilter("skssqq", QCP.equals, startDate)
                .and(new QFilter("skssqz", QCP.equals, endDate)); // 申报期限

        DeleteServiceHelper.delete(SUMMARY_ENTRY,new QFilter[] {orgFilter, skssqqzFilter,declareTypeFilter});
    }



    @Override
    protected boolean beforeShowInnerTbPage(String focuspage, String orgId) {
        super.beforeShowInnerTbPage(focuspage,orgId);
        // Stores the model's declare type before returning, so getTemplateType chooses the
        // matching template for the inner page.
        getPageCache().put("declaretype",(String) this.getModel().getValue("declaretype"));

        return true;
    }

    @Override
    protected void runEngineBeforeNextStep(DraftPluginDto draftPluginDto) {

    }

    @Override
    public String getTemplateType() {
        // "xfsjypf" maps to "draft_xfsjypf"; any other value, including a missing one, maps to
        // "draft_xfs".
        String declareType = getPageCache().get("declaretype");
        if ("xfsjypf".equals(declareType)) {
            return "draft_xfsjypf";
        }
        return "draft_xfs";
    }

    @Override
    protected String getDgType() {
        // The declare type on the model is used directly as the page type.
        return (String)this.getModel().getValue("declaretype");
    }

    @Override
    public Map<String, Object> createCustomParams(String orgId, String startdate, String enddate, String status, String focuspage) {
        // The child page receives the current template type and declare type.
        Map<String, Object> customParams = new HashMap<>();
        customParams.put("templatetype", this.getTemplateType());
        customParams.put("declaretype",this.getModel().getValue("declaretype"));
        return customParams;
    }

    @Override
    public boolean checkBeforeNextStep(String orgId, String startdate, String enddate, String status, String focusPage) {
        return false;
    }

    @Override
    protected DynamicObject queryDynamicObject(String focuspage, String templateType, String orgId, String startdate, String enddate) {
        return null;
    }

    @Override
    protected void deleteAllDraftData(String templateType, String orgId, String startdate, String enddate) {

    }


    /**
     * 设置申报类别范围
     *
     * @param validTaxItem
     */
    private void setDeclareTypeRange(List<DynamicObject> validTaxItem) {

        // 申报类别:xfsjypf
        boolean jypf = false; // 基于征收环节判断是不是有卷烟批发的申报
        // 申报类别: xfs
        boolean jysc = false; // 基于征收环节判断是不是有烟类生产的申报
        // An item enables "xfs" when its tax item number is in the production item list and any of
        // its taxpoint entries is in the production collection list; the wholesale lists enable
        // "xfsjypf" the same way.
        for (DynamicObject dynamicObject : validTaxItem) {
            String tnumber = dynamicObject.getString("xfstaxitemrate.number");
            DynamicObjectCollection taxpoint = dynamicObject.getDynamicObjectCollection("taxpoint");
            // 先判断是否存在能申报烟类生产消费税的征收环节
            if(TcctConstants.getTaxItemSCList().contains(tnumber) && taxpoint.size() > 0){
                for(DynamicObject object:taxpoint){
                    if(TcctConstants.getZshjSCList().contains(object.getString("fbasedataid.number"))){
                        jysc = true;
                        break;
                    }
                }
            }

            // 再判断是否存在能申报卷烟批发消费税的征收环节
            if(TcctConstants.getTaxItemPFList().contains(tnumber) && taxpoint.size() > 0){
                for(DynamicObject object:taxpoint){
                    if(TcctConstants.getZshjPFList().contains(object.getString("fbasedataid.number"))){
                        jypf = true;
                        break;// 有了就退出
                    }
                }
            }
        }

        // "xfs" is always added before "xfsjypf", so when both apply the default picked below is
        // "xfs".
        List<ComboItem> items = new ArrayList<>();
        if (jysc) {
            items.add(new ComboItem(new LocaleString(ResManager.loadKDString("烟类消费税", "TcctDraftEditPlugin_1",
                    "taxc-tcct-formplugin")), "xfs"));
        }
        if (jypf) {
            items.add(new ComboItem(new LocaleString(ResManager.loadKDString("卷烟批发消费税", "TcctDraftEditPlugin_2",
                    "taxc-tcct-formplugin")), "xfsjypf"));
        }
        ComboEdit comboEdit = this.getControl("declaretype");
        comboEdit.setComboItems(items);
        // 未选择申报类别时，默认带出第一个条目
        if (items.size()>0 && StringUtil.isBlank((String) this.getModel().getValue("declaretype"))) {
            //先清空值，再赋值给下拉框，触发下拉改变事件，才能生成对应的草稿单号
            this.getModel().setValue("declaretype",null);
            this.getModel().setValue("declaretype",items.get(0).getValue());
        }
        // The whole view is refreshed so the new combo items and any default value appear.
        this.getView().updateView();
    }

    /**
     * 根据计算期间获取有效期间存在的消费税信息。
     * @param startDate
     * @param endDate
     * @return
     */
    private List<DynamicObject> getValidTaxItem(Date startDate, Date endDate) {
        // With no cached orgid the tax card is looked up with "0"; with no card an empty list is
        // returned.
        String orgId = getPageCache().get("orgid") != null ? getPageCache().get("orgid") : "0";
        DynamicObject taxCard = DeclareUtil.getTaxCard(orgId);
        if(taxCard!=null) {
            //消费税
            return taxCard.getDynamicObjectCollection("xfsentity").stream().filter(a -> {
                // Entries without a start date are dropped.
                if (a.get("xfsstartdate") == null) {
                    return false;
                }
                Date effectivedate = a.getDate("xfsstartdate");
                Date expirydate = a.getDate("xfsenddate");
                // 当日期范围 skssqq-skssqz 不在 effectivedate-expirydate 期间时才不符合
                boolean outOfPeriod = (effectivedate.before(startDate) && expirydate != null && expirydate.before(startDate)) || effectivedate.after(endDate);
                return !outOfPeriod;
            }).collect(Collectors.toList());
        }
        return new ArrayList<>(0);
    }

    private boolean validType(Object type){
        // Blank covers both null and empty text, and the user gets a tip asking for a type.
        if (StringUtils.isBlank(type)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择申报类别！", "TcctDraftEditPlugin_3",
                    "taxc-tcct-formplugin"));
            return false;
        }
        // 除去 烟类生产、卷烟批发消费税，其他的禁止进入
        if (!"xfs".equals(type) && !"xfsjypf".equals(type)) {
            this.getView().showTipNotification(ResManager.loadKDString("该税目的申报功能尚待开发，敬请期待", "TcctDraftEditPlugin_4",
                    "taxc-tcct-formplugin"));
            return false;
        }
        return true;
    }


}
