package kd.taxc.bdtaxr.common.taxdeclare;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgCheckUtil;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * Stand-in for the tax base module's step declaration page: org and period (startdate, enddate),
 * a status service, the step buttons next and previous, the toolbar items refresh and recalc, and
 * the page of the focus step shown in the container "steppanel" with the subclass's custom
 * parameters.
 */
public abstract class AbstractDeclarePlugin extends AbstractFormPlugin {

    private Map<String, String> declarePageMap;
    private XFSStatusService statusService;

    public void setDeclarePageMap(Map<String, String> declarePageMap) {
        this.declarePageMap = declarePageMap;
    }

    public Map<String, String> getDeclarePageMap() {
        return declarePageMap;
    }

    public void setStatusService(XFSStatusService statusService) {
        this.statusService = statusService;
    }

    public XFSStatusService getStatusService() {
        return statusService;
    }

    @Override
    public void registerListener(EventObject e) {
        addClickListeners("next", "previous");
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
        getModel().beginInit();
        getModel().setValue("org", orgId);
        getModel().endInit();
        getPageCache().put("orgid", orgId);
        initStartAndEndDate();
        if (OrgCheckUtil.check(getView(), orgId, getView().getFormShowParameter().getAppId(), "xfs")) {
            return;
        }
        if (doCustomInAfterCreateNewData(orgId, getPageCache().get("skssqq"), getPageCache().get("skssqz"))) {
            openDeclarePage(orgId, getPageCache().get("skssqq"), getPageCache().get("skssqz"));
        }
    }

    /** The last period the tax limits allow, set without change events and cached. */
    protected void initStartAndEndDate() {
        PeriodDefaults.init(getView(), "startdate", "enddate", getTaxLimits());
    }

    protected boolean isValidDates(Date startDate, Date endDate) {
        return PeriodDefaults.isValid(getView(), startDate, endDate);
    }

    /**
     * Shows the page of the focus step for the org and period, with the bill status of the
     * period's stored draft of the template type cached.
     */
    protected void openDeclarePage(String orgId, String skssqq, String skssqz) {
        String focuspage = getPageCache().get("focuspage") == null ? "1" : getPageCache().get("focuspage");
        DynamicObject bill = QueryServiceHelper.queryOne("tctb_draft_main", "billstatus", new QFilter[]{
                new QFilter("org", "=", Long.parseLong(orgId)), new QFilter("type", "=", getTemplateType()),
                new QFilter("startdate", "=", DateUtils.stringToDate(skssqq)), new QFilter("enddate", "=", DateUtils.stringToDate(skssqz))});
        getPageCache().put("cache_billstatus", bill == null ? null : bill.getString("billstatus"));
        setButtonStyle(focuspage);
        beforeShowInnerTbPage(focuspage, orgId);
        String status = status(orgId, skssqq, skssqz);
        DeclareStepsUtils.resetSteps(declarePageMap.size(), focuspage, status, getView());
        IFormView old = getView().getView(getPageCache().get("declarepageid"));
        if (old != null) {
            old.close();
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(declarePageMap.get(focuspage));
        Map<String, Object> customParams = createCustomParams(orgId, skssqq, skssqz, status, focuspage);
        customParams.put("orgid", orgId);
        customParams.put("skssqq", skssqq);
        customParams.put("skssqz", skssqz);
        parameter.setCustomParams(customParams);
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey("steppanel");
        getPageCache().put("declarepageid", parameter.getPageId());
        getView().showForm(parameter);
    }

    private String status(String orgId, String skssqq, String skssqz) {
        DynamicObject row = statusService.queryOne(orgId, skssqq, skssqz);
        return row == null ? "0" : row.getString("status");
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        String orgId = getPageCache().get("orgid");
        String skssqq = getPageCache().get("skssqq");
        String skssqz = getPageCache().get("skssqz");
        List<String> pages = new ArrayList<>(declarePageMap.keySet());
        String focuspage = getPageCache().get("focuspage") == null ? "1" : getPageCache().get("focuspage");
        int index = pages.indexOf(focuspage);
        if ("next".equals(key) && index < pages.size() - 1) {
            if (checkBeforeNextStep(orgId, skssqq, skssqz, status(orgId, skssqq, skssqz), focuspage)) {
                getPageCache().put("focuspage", pages.get(index + 1));
                openDeclarePage(orgId, skssqq, skssqz);
            }
        } else if ("previous".equals(key) && index > 0) {
            getPageCache().put("focuspage", pages.get(index - 1));
            openDeclarePage(orgId, skssqq, skssqz);
        }
    }

    /** refresh shows the focus step again; recalc asks first. */
    @Override
    public void itemClick(ItemClickEvent evt) {
        if ("refresh".equals(evt.getItemKey())) {
            openDeclarePage(getPageCache().get("orgid"), getPageCache().get("skssqq"), getPageCache().get("skssqz"));
        } else if ("recalc".equals(evt.getItemKey())) {
            Map<Integer, String> buttons = new HashMap<>(2);
            buttons.put(MessageBoxResult.Cancel.getValue(), "取消");
            buttons.put(MessageBoxResult.Yes.getValue(), "确认");
            getView().showConfirm("重新计算将重新生成本期底稿，是否继续？", "", MessageBoxOptions.OKCancel, ConfirmTypes.Save,
                    new ConfirmCallBackListener("recalc", this), buttons);
        }
    }

    /** Yes to recalc removes the status of the org, period and type and shows step 1, which builds it again. */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        if ("recalc".equals(e.getCallBackId()) && e.getResult() == MessageBoxResult.Yes) {
            statusService.deleteStatus(getPageCache().get("orgid"), getPageCache().get("skssqq"), getPageCache().get("skssqz"));
            getPageCache().put("focuspage", "1");
            openDeclarePage(getPageCache().get("orgid"), getPageCache().get("skssqq"), getPageCache().get("skssqz"));
        }
    }

    /** Previous is shown past the first step, next before the last. */
    public void setButtonStyle(String focuspage) {
        setButtonVisible(focuspage);
    }

    protected void setButtonVisible(String focuspage) {
        List<String> pages = new ArrayList<>(declarePageMap.keySet());
        getView().setVisible(pages.indexOf(focuspage) > 0, "previous");
        getView().setVisible(pages.indexOf(focuspage) < pages.size() - 1, "next");
    }

    protected String[] getTaxLimits() {
        return new String[]{"month", "season"};
    }

    protected abstract boolean doCustomInAfterCreateNewData(String orgId, String skssqq, String skssqz);

    protected abstract void beforeShowInnerTbPage(String focuspage, String orgId);

    public abstract String getTemplateType();

    public abstract Map<String, Object> createCustomParams(String orgId, String startdate, String enddate, String status, String focuspage);

    public abstract boolean checkBeforeNextStep(String orgId, String startdate, String enddate, String status, String currentPage);
}
