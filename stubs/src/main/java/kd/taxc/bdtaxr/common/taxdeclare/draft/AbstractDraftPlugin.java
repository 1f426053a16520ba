package kd.taxc.bdtaxr.common.taxdeclare.draft;

import java.util.Date;
import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.DraftPluginDto;
import kd.taxc.bdtaxr.common.taxdeclare.PeriodDefaults;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgCheckUtil;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * Stand-in for the tax base module's draft editor: org and period (skssqq, skssqz), a draft number
 * (draftnumber) with the template's prefix, and the draft page shown in "draftpanel" by loadData;
 * its page cache is this page's ("ParentCache"). The toolbar item save calls save().
 */
public abstract class AbstractDraftPlugin extends AbstractFormPlugin {

    private Map<String, String> declarePageMap;

    public void setDeclarePageMap(Map<String, String> declarePageMap) {
        this.declarePageMap = declarePageMap;
    }

    @Override
    public void registerListener(EventObject e) {
        addItemClickListeners("toolbarap");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        String orgId = customParams.get("orgid") != null ? (String) customParams.get("orgid")
                : OrgCheckUtil.findTaxOrg(getView(), "org", getPageCache());
        if (orgId == null) {
            getView().showErrorNotification("当前没有可用的税务组织，请前往基础资料进行配置或联系管理员！");
            return;
        }
        getPageCache().put("orgid", orgId);
        Date[] period = PeriodDefaults.lastPeriod(getTaxLimits());
        String skssqq = customParams.get("skssqq") != null ? (String) customParams.get("skssqq") : DateUtils.format(period[0]);
        String skssqz = customParams.get("skssqz") != null ? (String) customParams.get("skssqz") : DateUtils.format(period[1]);
        getPageCache().put("skssqq", skssqq);
        getPageCache().put("skssqz", skssqz);
        getModel().beginInit();
        getModel().setValue("org", orgId);
        getModel().setValue("skssqq", skssqq);
        getModel().setValue("skssqz", skssqz);
        getModel().endInit();
        setRuleCode();
        if (doCustomInAfterCreateNewData(orgId, skssqq, skssqz)) {
            loadData(DateUtils.stringToDate(skssqq), DateUtils.stringToDate(skssqz));
        }
    }

    /**
     * Gives the draft its number when it has none, or when the show parameter refreshDraftNumber
     * asks for a new one: the stored draft's number, else the prefix, the day and a sequence.
     */
    protected void setRuleCode() {
        Object refresh = getView().getFormShowParameter().getCustomParam("refreshDraftNumber");
        if (StringUtils.isNotBlank(getModel().getValue("draftnumber")) && !Boolean.TRUE.equals(refresh)) {
            return;
        }
        getView().getFormShowParameter().getCustomParams().remove("refreshDraftNumber");
        String orgId = getPageCache().get("orgid");
        DynamicObject bill = queryDraftBillObject(getTemplateType(), orgId, getPageCache().get("skssqq"), getPageCache().get("skssqz"), "nssb");
        String number;
        if (bill != null) {
            number = bill.getString("billno");
        } else {
            String prefix = DraftConstant.getDraftNumberPrefix(getTemplateType()) + DateUtils.format(new Date(), "yyyyMMdd");
            long sequence = QueryServiceHelper.query(getDraftBillName(), "id", new QFilter[]{new QFilter("billno", "like", prefix + "%")}).size() + 1;
            number = prefix + String.format("%04d", sequence);
        }
        getModel().setValue("draftnumber", number);
    }

    /** Shows the draft page for the cached org and period, replacing the one open. */
    protected void loadData(Date startDate, Date endDate) {
        if (StringUtils.isBlank(getModel().getValue("draftnumber"))) {
            setRuleCode();
        }
        String orgId = getPageCache().get("orgid");
        String skssqq = getPageCache().get("skssqq");
        String skssqz = getPageCache().get("skssqz");
        DynamicObject bill = queryDraftBillObject(getTemplateType(), orgId, skssqq, skssqz, "nssb");
        String status = bill == null ? null : bill.getString("billstatus");
        getPageCache().put("cache_billstatus", status);
        setButtonVisible("1");
        if (!beforeShowInnerTbPage("1", orgId)) {
            return;
        }
        IFormView old = getView().getView(getPageCache().get("declarepageid"));
        if (old != null) {
            old.close();
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(declarePageMap.get("1"));
        Map<String, Object> customParams = createCustomParams(orgId, skssqq, skssqz, status, "1");
        customParams.put("orgid", orgId);
        customParams.put("skssqq", skssqq);
        customParams.put("skssqz", skssqz);
        customParams.put("ParentCache", "true");
        parameter.setCustomParams(customParams);
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey("draftpanel");
        getPageCache().put("declarepageid", parameter.getPageId());
        getView().showForm(parameter);
    }

    /** A change of org or period is cached and reloads the draft page. */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        if ("org".equals(name) || "skssqq".equals(name) || "skssqz".equals(name)) {
            DynamicObject org = (DynamicObject) getModel().getValue("org");
            Date start = (Date) getModel().getValue("skssqq");
            Date end = (Date) getModel().getValue("skssqz");
            if (org != null) {
                getPageCache().put("orgid", org.getString("id"));
            }
            getPageCache().put("skssqq", DateUtils.format(start));
            getPageCache().put("skssqz", DateUtils.format(end));
            if (isValidDates(start, end)) {
                getModel().setValue("draftnumber", null);
                loadData(start, end);
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        if ("save".equals(evt.getItemKey())) {
            save();
        }
    }

    public void save() {
    }

    protected void refresh() {
        getView().invokeOperation("refresh");
    }

    protected boolean isValidDates(Date startDate, Date endDate) {
        return PeriodDefaults.isValid(getView(), startDate, endDate);
    }

    protected String[] getTaxLimits() {
        return new String[]{"month", "season"};
    }

    protected String getDraftBillName() {
        return "tctb_draft_main";
    }

    /** The stored draft bill of the template, org and period, or null. */
    protected DynamicObject queryDraftBillObject(String templateType, String orgId, String startdate, String enddate, String type) {
        if (orgId == null) {
            return null;
        }
        QFilter[] filters = {new QFilter("templatetype", "=", templateType), new QFilter("org", "=", Long.parseLong(orgId)),
                new QFilter("startdate", "=", DateUtils.stringToDate(startdate)), new QFilter("enddate", "=", DateUtils.stringToDate(enddate))};
        return QueryServiceHelper.queryOne(getDraftBillName(), "id,billno,billstatus", filters);
    }

    protected void setButtonVisible(String focuspage) {
    }

    protected boolean beforeShowInnerTbPage(String focuspage, String orgId) {
        return true;
    }

    protected abstract boolean doCustomInAfterCreateNewData(String orgId, String skssqq, String skssqz);

    protected abstract void runEngineBeforeNextStep(DraftPluginDto draftPluginDto);

    public abstract String getTemplateType();

    protected abstract String getDgType();

    public abstract Map<String, Object> createCustomParams(String orgId, String startdate, String enddate, String status, String focuspage);

    public abstract boolean checkBeforeNextStep(String orgId, String startdate, String enddate, String status, String focusPage);

    protected abstract DynamicObject queryDynamicObject(String focuspage, String templateType, String orgId, String startdate, String enddate);

    protected abstract void deleteAllDraftData(String templateType, String orgId, String startdate, String enddate);
}
