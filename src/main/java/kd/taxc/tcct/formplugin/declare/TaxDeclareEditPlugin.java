/*
 * Hosts a tax declaration form inside the panel flexpanelap and drives it from a toolbar, an
 * organization field and a period-start field. On new data the plugin caches the template type,
 * the period and the organization in the page cache, checks that the template type and a template
 * for the period exist, and opens the child form in read mode. Changing the period or organization
 * opens the child again, and the edit, cancel, save and recalc buttons switch toolbar visibility
 * and reopen it in edit or read mode. Saving finds the child view by its cached page id and calls
 * a saveClick method on its plugin by reflection; recalculation asks for confirmation first and
 * then reopens the child with a refresh flag.
 */
package kd.taxc.tcct.formplugin.declare;

import java.lang.reflect.Method;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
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
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.constant.TaxAppEnum;
import kd.taxc.bdtaxr.common.refactor.template.TemplateUtils;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgCheckUtil;
import kd.taxc.bdtaxr.common.tctb.helper.LicenseCheckServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class TaxDeclareEditPlugin extends AbstractFormPlugin {

    private static final String EDIT = "edit";

    private static final String SAVE = "save";

    private static final String CANCEL = "cancel";

    private static final String RECALC_KEY = "recalc";

    /**
     * Page-cache key holding the page id of the most recently shown child form, which saveClick
     * uses to find the child view.
     */
    private static final String CHILD_PAGE_ID = "CHILD_PAGE_ID";

    /**
     * Page-cache key for the template type; the same string is also read as a show parameter by
     * getParam.
     */
    private static final String PARAM_TYPE = "type";

    private static final String SKSSQQ = "skssqq";

    private static final String ORG = "org";

    @Override
    public void afterCreateNewData(EventObject e) {
        // The form opens in read mode, so cancel and save stay hidden until edit is clicked.
        getView().setVisible(Boolean.FALSE, new String[] {CANCEL});
        getView().setVisible(Boolean.FALSE, new String[] {SAVE});
        String type = "xfs";
        // This must be cached before existTemplate, which reads the type from the page cache: a
        // period set below already runs it through propertyChanged.
        getPageCache().put(PARAM_TYPE, type);
        // When the caller passes refresh=false, the period, organization and recalc controls are
        // locked or hidden. A flag is also cached under the type plus "refresh" (for "xfs" that is
        // "xfsrefresh"), so cancel and save can keep recalc hidden later.
        Boolean refreshFrom = (Boolean) getView().getFormShowParameter().getCustomParams().get("refresh");
        if (StringUtils.isNotBlank(refreshFrom)) {
            if (!refreshFrom) {
                getView().setEnable(Boolean.FALSE, new String[] {SKSSQQ});
                getView().setEnable(Boolean.FALSE, new String[] {ORG});
                getView().setVisible(Boolean.FALSE, new String[] {RECALC_KEY});
                getPageCache().put(type + "refresh", refreshFrom.toString());
            }
        }

        // Looks up the template type by id; if it is missing, the form stops here with no
        // organization set and no child form shown.
        QFilter qFilter = new QFilter("id", "=", type);
        DynamicObject templateType = QueryServiceHelper.queryOne("tpo_template_type", "id", new QFilter[] {qFilter});
        if (templateType == null) {
            String msg = ResManager.loadKDString("不存在申报表类型", "TaxDeclareEditPlugin_0",
                    "taxc-tcct-formplugin", new Object[0]);
            // 不存在申报表类型:
            getView().showErrorNotification(msg + type);
            return;
        }
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        // A period passed by the caller wins. The default below runs only when no period start has
        // been cached.
        if (customParams.get(SKSSQQ) != null) {
            String startdate = (String) customParams.get(SKSSQQ);
            getPageCache().put(SKSSQQ, startdate);
            String enddate = (String) customParams.get("skssqz");
            getPageCache().put("skssqz", enddate);
            getModel().setValue(SKSSQQ, startdate);
        }
        if (getPageCache().get(SKSSQQ) == null) {
            // The default period start is the first day of the month of the date returned here,
            // formatted yyyy-MM-dd, and the end is that date itself.
            Date enddate = DateUtils.getLastMaxMonthDate();
            String startdate = DateUtils.getFirstDateOfMonthStr(enddate, "yyyy-MM-dd");
            getPageCache().put(SKSSQQ, startdate);
            getPageCache().put("skssqz", DateUtils.format(enddate));
            getModel().setValue(SKSSQQ, startdate);
        }
        // existTemplate returns true when no template is found, so this branch is the error path.
        if (existTemplate()) {
            getView().showErrorNotification(ResManager.loadKDString("当前所属税期缺少申报表模板",
                    "TaxDeclareEditPlugin_1", "taxc-tcct-formplugin", new Object[0]));
            return;
        }
        // A caller-supplied orgid is used as given; otherwise OrgCheckUtil picks the organization.
        // Either way it is cached as the fallback value that propertyChanged restores.
        if (null != customParams.get("orgid")) {
            getModel().setValue(ORG, customParams.get("orgid"));
            getPageCache().put("orgid", (String) customParams.get("orgid"));
        } else {
            String orgId = OrgCheckUtil.findTaxOrg(this.getView(), ORG, getPageCache());
            getModel().setValue(ORG, orgId);
            getPageCache().put("orgid", orgId);
        }
        showDeclare("read", false);

    }

    @Override
    public void registerListener(EventObject e) {
        addItemClickListeners(new String[] {"toolbarap"});
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Only the period start and the organization trigger a reload of the child form.
        if (SKSSQQ.equals(name) || ORG.equals(name)) {
            if (e.getProperty().getName().equals(ORG)) {
                ChangeData[] changeData = e.getChangeSet();
                // Only the first change entry is examined. Clearing the field puts the last
                // accepted orgid back instead of leaving it empty.
                if (changeData != null && changeData.length > 0) {
                    DynamicObject newOrg = (DynamicObject) changeData[0].getNewValue();
                    if (null == newOrg) {
                        getView().getModel().setValue(ORG, getPageCache().get("orgid"));
                        return;
                    }
                    String neworgid = newOrg.getString("id");
                    String appid = this.getView().getFormShowParameter().getAppId();
                    if (OrgCheckUtil.check(getView(), neworgid, appid,
                            TaxAppEnum.getEnumInstanceByAppid(appid).getCategoryCode())) {
                        // 组织检查不通过，显示默认的那个
                        getModel().setValue(ORG, getPageCache().get("orgid"));
                    } else {
                        // An accepted organization becomes the new fallback for later rejected or
                        // cleared changes.
                        getPageCache().put("orgid", neworgid);
                    }
                }
            }
            // The template check applies only to period changes. On an organization change the
            // code goes straight on to show the declaration.
            if (SKSSQQ.equals(name) && existTemplate()) {
                getView().showErrorNotification(ResManager.loadKDString("当前所属税期缺少申报表模板",
                        "TaxDeclareEditPlugin_1", "taxc-tcct-formplugin", new Object[0]));
                return;
            }
            showDeclare("read", false);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // The template check runs before every toolbar item, so no button works while the period
        // has no template.
        if (existTemplate()) {
            getView().showErrorNotification(ResManager.loadKDString("当前所属税期缺少申报表模板",
                    "TaxDeclareEditPlugin_1", "taxc-tcct-formplugin", new Object[0]));
            return;
        }

        if (EDIT.equals(evt.getItemKey())) {
            DynamicObject org = (DynamicObject) getModel().getValue(ORG);
            if (null != org) {
                // The type is read from this form's show parameters, not from the page cache. A
                // true result from the license check stops entering edit mode.
                if ("fjsf".equals(getParam(PARAM_TYPE))) {
                    if (LicenseCheckServiceHelper.check(org.getString("id"), getView(), "fjsf")) {
                        return;
                    }
                } else {
                    if (LicenseCheckServiceHelper.check(org.getString("id"), getView(), "tcct")) {
                        return;
                    }
                }

            }

            getView().setVisible(Boolean.TRUE, new String[] {CANCEL});
            getView().setVisible(Boolean.FALSE, new String[] {EDIT});
            getView().setVisible(Boolean.TRUE, new String[] {SAVE});
            getView().setVisible(Boolean.FALSE, new String[] {RECALC_KEY});
            showDeclare("edit", false);
        }
        if (CANCEL.equals(evt.getItemKey())) {
            getView().setVisible(Boolean.FALSE, new String[] {CANCEL});
            getView().setVisible(Boolean.TRUE, new String[] {EDIT});
            getView().setVisible(Boolean.FALSE, new String[] {SAVE});
            // Recalc stays hidden only if afterCreateNewData cached the string "false" for this
            // type; in every other case it is shown again.
            if (StringUtils.equals(String.valueOf(Boolean.FALSE), getPageCache().get(getPageCache().get(PARAM_TYPE) + "refresh"))) {
                getView().setVisible(Boolean.FALSE, new String[] {RECALC_KEY});
            } else {
                getView().setVisible(Boolean.TRUE, new String[] {RECALC_KEY});
            }
            showDeclare("read", false);
        }
        if (SAVE.equals(evt.getItemKey())) {
            getView().setVisible(Boolean.FALSE, new String[] {CANCEL});
            getView().setVisible(Boolean.TRUE, new String[] {EDIT});
            getView().setVisible(Boolean.FALSE, new String[] {SAVE});
            if (StringUtils.equals(String.valueOf(Boolean.FALSE), getPageCache().get(getPageCache().get(PARAM_TYPE) + "refresh"))) {
                getView().setVisible(Boolean.FALSE, new String[] {RECALC_KEY});
            } else {
                getView().setVisible(Boolean.TRUE, new String[] {RECALC_KEY});
            }
            // After the child saves, it is shown in read mode again so it reflects the stored
            // data.
            saveClick();
            showDeclare("read", false);
        }
        // The buttons switch right away, but the data refresh waits for the confirmation answer
        // handled in confirmCallBack.
        if (RECALC_KEY.equals(evt.getItemKey())) {
            getView().setVisible(Boolean.FALSE, new String[] {CANCEL});
            getView().setVisible(Boolean.TRUE, new String[] {EDIT});
            getView().setVisible(Boolean.FALSE, new String[] {SAVE});

            recale();

        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        if (RECALC_KEY.equals(event.getCallBackId())) {
            // Only Yes reloads the child with refresh set. Cancel leaves the child as it was,
            // although the toolbar has already switched.
            if (event.getResult() == MessageBoxResult.Yes) {
                showDeclare("read", true);
            }
        }
    }

    /**
     * Builds the show parameters from the current model and opens bdtaxr_declare_old in
     * flexpanelap. If no organization is selected, nothing is shown and the cached child page id
     * keeps its old value.
     */
    private void showDeclare(String operation, boolean refresh) {
        FormShowParameter param = new FormShowParameter();
        Map<String, Object> customParams = new HashMap<>(10);
        DynamicObject org = (DynamicObject) getModel().getValue(ORG);
        if (org != null) {
            String orgId = org.getString("id");
            Date skssqq = (Date) getModel().getValue(SKSSQQ);
            // The end date is always the last day of the start date's month, not the cached
            // skssqz. A start on the first of a 30-day month gives the 30th as the end.
            Date skssqz = DateUtils.getLastDateOfMonth(skssqq);
            customParams.put("orgid", orgId);
            customParams.put(SKSSQQ, DateUtils.format(skssqq, "yyyy-MM-dd"));
            customParams.put("skssqz", DateUtils.format(skssqz, "yyyy-MM-dd"));
            customParams.put("templatetype", getPageCache().get(PARAM_TYPE));
            customParams.put("operation", operation);
            customParams.put("ParentCache", "false");
            // The refresh key is added only when recalculation was confirmed; the key is absent
            // otherwise.
            if (refresh) {
                customParams.put("refresh", "true");
            }
            param.setFormId("bdtaxr_declare_old");
            param.setCustomParams(customParams);
            param.getOpenStyle().setShowType(ShowType.InContainer);
            param.getOpenStyle().setTargetKey("flexpanelap");
            // The new page id is cached before showing, so later saves target this child instance.
            String pageid = param.getPageId();
            getPageCache().put(CHILD_PAGE_ID, pageid);
            this.getView().showForm(param);
        }
    }

    private void saveClick() {
        String pageid = getPageCache().get(CHILD_PAGE_ID);
        IFormView childView = getView().getView(pageid);
        if (childView != null) {
            FormViewPluginProxy pluginProxy = childView.getService(FormViewPluginProxy.class);
            // pageCache
            IPageCache childPageCache = childView.getService(IPageCache.class);
            // Every plugin is checked, and the last one whose name ends with TaxDeclarePlugin is
            // used. If none matches, or the child view is gone, nothing is saved.
            List<IFormPlugin> pluginList = pluginProxy.getPlugIns();
            IFormPlugin taxDeclarePlugin = null;
            for (IFormPlugin plugin : pluginList) {
                if (plugin.getPluginName().endsWith("TaxDeclarePlugin")) {
                    taxDeclarePlugin = plugin;
                }
            }
            if (taxDeclarePlugin != null) {
                Class<?> pluginClass = taxDeclarePlugin.getClass();
                try {
                    // getMethod finds only a public saveClick(IPageCache) method. Any lookup or
                    // invocation failure is rethrown unchecked, which skips the read-mode refresh
                    // below.
                    Method saveClick = pluginClass.getMethod("saveClick", IPageCache.class);
                    saveClick.invoke(taxDeclarePlugin, childPageCache);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                showDeclare("read", false);
            }
        }
    }

    /**
     * 判断申报表是否存在模板
     *
     * @return true 不存在模板 false 存在模板
     */
    private boolean existTemplate() {
        // The lookup uses the first and last day of the month of the period start, so any day
        // within the same month gives the same result.
        String type = getPageCache().get(PARAM_TYPE);
        Date taxperiod = (Date) getModel().getValue(SKSSQQ);
        DynamicObject template = TemplateUtils.getTemplateObject(type, DateUtils.getFirstDateOfMonth(taxperiod),
                DateUtils.getLastDateOfMonth(taxperiod));
        return template == null;
    }

    /**
     * Reads a custom show parameter of this form and casts it to String, so a non-string value
     * would throw ClassCastException.
     */
    private String getParam(String param) {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        return (String) customParams.get(param);
    }

    private void recale() {
        // The callback id RECALC_KEY routes the user's answer to confirmCallBack with this plugin
        // as its target.
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(RECALC_KEY, this);
        // Custom labels are mapped to the Cancel and Yes results of the OKCancel box.
        Map<Integer, String> btnNameMaps = new HashMap<>();
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消", "TaxDeclareEditPlugin_2",
                "taxc-tcct-formplugin", new Object[0]));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确认", "TaxDeclareEditPlugin_3",
                "taxc-tcct-formplugin", new Object[0]));
        MessageBoxOptions options = MessageBoxOptions.OKCancel;
        String msg = ResManager.loadKDString("刷新将导致原有纳税申报数据被清空且重新计算，是否要执行此操作？",
                "TaxDeclareEditPlugin_4", "taxc-tcct-formplugin", new Object[0]);
        getView().showConfirm(msg, "", options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);

    }

}
