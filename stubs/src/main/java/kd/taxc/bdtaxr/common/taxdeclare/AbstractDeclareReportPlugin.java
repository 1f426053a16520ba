package kd.taxc.bdtaxr.common.taxdeclare;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgCheckUtil;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * Stand-in for the tax base module's declaration report page: org (checked on a change) and
 * period (skssqq, skssqz), the report page tcct_declare_sbb shown in "reportpanel" by loadData with
 * the declaration's bill status cached, and the toolbar items
 * recalc (asks first), edit, cancel and save that reopen it.
 */
public abstract class AbstractDeclareReportPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        addItemClickListeners("toolbarap");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Date start = (Date) getModel().getValue("skssqq");
        if (start == null) {
            initPeriod(getModel(), getPageCache(), getPageCache().get("orgid"), getView().getFormShowParameter().getCustomParams());
            start = (Date) getModel().getValue("skssqq");
        }
        Date end = (Date) getModel().getValue("skssqz");
        if (getPageCache().get("orgid") != null && isValidDates(start, end)) {
            loadData(start, end);
        }
    }

    /** Set once the form is shown: changes made while it creates its data load nothing here. */
    private boolean bound;

    @Override
    public void afterBindData(EventObject e) {
        bound = true;
    }

    /**
     * Once the form is shown, an org change is checked as the org is on opening: it is cached when
     * it passes, else cleared from model and cache. A period change is cached and reloads the
     * report of the cached org.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        if (!bound) {
            return;
        }
        if ("org".equals(name)) {
            DynamicObject org = (DynamicObject) e.getChangeSet()[0].getNewValue();
            if (org != null) {
                boolean refused = OrgCheckUtil.check(getView(), org.getString("id"), getView().getFormShowParameter().getAppId(), "xfs");
                getPageCache().put("orgid", refused ? null : org.getString("id"));
                if (refused) {
                    getModel().setValue("org", null);
                }
            }
        } else if ("skssqq".equals(name) || "skssqz".equals(name)) {
            Date start = (Date) getModel().getValue("skssqq");
            Date end = (Date) getModel().getValue("skssqz");
            getPageCache().put("skssqq", DateUtils.format(start));
            getPageCache().put("skssqz", DateUtils.format(end));
            if (getPageCache().get("orgid") != null && isValidDates(start, end)) {
                loadData(start, end);
            }
        }
    }

    /**
     * Caches the bill status of the stored declaration of the org, period and template type, then
     * opens its report, replacing the one open.
     */
    public void loadData(Date startDate, Date endDate) {
        DynamicObject declaration = QueryServiceHelper.queryOne("tcvat_nsrxx", "billstatus", new QFilter[]{
                new QFilter("org", "=", Long.parseLong(getPageCache().get("orgid"))), new QFilter("type", "=", getTemplateType()),
                new QFilter("skssqq", "=", DateUtils.stringToDate(getPageCache().get("skssqq"))),
                new QFilter("skssqz", "=", DateUtils.stringToDate(getPageCache().get("skssqz")))});
        getPageCache().put("cache_billstatus", declaration == null ? null : declaration.getString("billstatus"));
        showReport("read", false);
    }

    private void showReport(String operation, boolean refresh) {
        IFormView old = getView().getView(getPageCache().get("declarepageid"));
        if (old != null) {
            old.close();
        }
        Map<String, Object> customParams = new HashMap<>(8);
        customParams.put("orgid", getPageCache().get("orgid"));
        customParams.put("skssqq", getPageCache().get("skssqq"));
        customParams.put("skssqz", getPageCache().get("skssqz"));
        customParams.put("templatetype", getTemplateType());
        customParams.put("operation", operation);
        if (refresh) {
            customParams.put("refresh", "true");
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("tcct_declare_sbb");
        parameter.setCustomParams(customParams);
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey("reportpanel");
        getPageCache().put("declarepageid", parameter.getPageId());
        getView().showForm(parameter);
    }

    /** Reopens the report for the operation: edit shows save and cancel, read shows edit. */
    protected void operationSbb(String operation) {
        boolean edit = "edit".equals(operation);
        getView().setVisible(edit, "save", "cancel");
        getView().setVisible(!edit, "edit");
        showReport(operation, false);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        if ("recalc".equals(key)) {
            Map<Integer, String> buttons = new HashMap<>(2);
            buttons.put(MessageBoxResult.Cancel.getValue(), "取消");
            buttons.put(MessageBoxResult.Yes.getValue(), "确认");
            getView().showConfirm("重新计算将覆盖当前申报表数据，是否继续？", "", MessageBoxOptions.OKCancel, ConfirmTypes.Save,
                    new ConfirmCallBackListener("recalc", this), buttons);
        } else if ("cancel".equals(key) || "save".equals(key)) {
            operationSbb("read");
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        if ("recalc".equals(e.getCallBackId()) && e.getResult() == MessageBoxResult.Yes) {
            showReport("read", true);
        }
    }

    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        clientCallBackMethod(new HashMap<>(), e.getName());
    }

    /** The last period the tax limits allow, set without change events and cached. */
    protected void initStartAndEndDate(boolean init) {
        PeriodDefaults.init(getView(), "skssqq", "skssqz", getTaxLimits());
    }

    protected boolean isValidDates(Date startDate, Date endDate) {
        return PeriodDefaults.isValid(getView(), startDate, endDate);
    }

    protected String[] getTaxLimits() {
        return new String[]{"month", "season"};
    }

    public abstract void initPeriod(IDataModel model, IPageCache pageCache, String orgId, Map<String, Object> customParams);

    public abstract String getTemplateType();

    public abstract void clientCallBackMethod(Map<String, String> dataMap, String sheetid);
}
