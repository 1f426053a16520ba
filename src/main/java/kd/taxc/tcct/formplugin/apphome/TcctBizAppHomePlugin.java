/*
 * Drives the consumption tax home page. On creation it caches the permitted org list and picks an
 * org, falling back to a default when none is set. refreshCache stores the org id, the xfs filing
 * deadline and the current filing period under org-specific page cache keys. The period comes from
 * the deadline day in tpo_tax_calendar, matched by the org's registered province, or by city for
 * cities in PLAN_SINGLE_CITY_LIST. Changing the org reruns refreshCache and then asks the card
 * grid container to refresh; a refresh event from that container triggers the same client call.
 */
package kd.taxc.tcct.formplugin.apphome;

import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.portal.plugin.BizAppHomePlugin;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.address.AddressUtils;
import kd.taxc.bdtaxr.common.taxdeclare.address.RegisterAddressUtil;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgCheckUtil;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.tree.TreeUtils;

/**
 * <p>消费税首页插件</p>
 */
public class TcctBizAppHomePlugin extends BizAppHomePlugin {

    /**
     * Maps months 1 to 12 to the tpo_tax_calendar column holding that month's deadline day.
     */
    private static Map<Integer, String> monthMap = new HashMap<>();

    static {
        monthMap.put(1, "january");
        monthMap.put(2, "february");
        monthMap.put(3, "march");
        monthMap.put(4, "april");
        monthMap.put(5, "may");
        monthMap.put(6, "june");
        monthMap.put(7, "july");
        monthMap.put(8, "august");
        monthMap.put(9, "september");
        monthMap.put(10, "october");
        monthMap.put(11, "november");
        monthMap.put(12, "december");
    }

    /**
     * Only delegates to the base home plugin.
     */
    @Override
    public void treeMenuClick(TreeNodeEvent evt) {
        super.treeMenuClick(evt);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // The permitted org list is kept in the page cache as JSON under "orgList".
        HasPermOrgResult hasPermOrgs = PermissionUtils.getAllPermOrgs(this.getView());
        DynamicObjectCollection col = TreeUtils.queryOrgListHasPermission(hasPermOrgs, true);
        getPageCache().put("orgList", SerializationUtils.toJsonString(col));

        Object object = this.getModel().getValue("org");
        Long orgid = null;
        if (object == null) {
            //当前组织为空时设置默认组织
            orgid = OrgCheckUtil.setDefaultOrg(this.getView(), RequestContext.get().getOrgId(), col);
            //无可用默认组织
            if (null == orgid) {
                // Without a default org, nothing is set on the model and no cache keys are
                // written.
                return;
            }
            //验证当前组织是否开通消费税
            if (OrgCheckUtil.check(this.getView(), String.valueOf(orgid), "tcct", "xfs")) {
                //如果未开通则不展示组织
                orgid = null;
            }
        } else {
            // An org already on the model is kept without the xfs check.
            orgid = ((DynamicObject) object).getLong("id");
        }
        // May set null when the check cleared the org, which makes refreshCache remove the "org"
        // key.
        this.getModel().setValue("org", orgid);
        refreshCache();
    }

    /**
     * 缓存值
     * 组织
     * 当前期
     * 申报截止期限
     */
    private void refreshCache() {
        //获取当前组织
        DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
        // Removing the key lets readers of "org" see no selection.
        if (org == null) {
            this.getPageCache().remove("org");
            return;
        }
        getPageCache().put("org", org.getString("id"));
        // Returns once either period or deadline is cached for this org, so a cached deadline with
        // no period stops any retry of the calendar lookup.
        Object period = this.getPageCache().get("period_" + org.getPkValue());
        if (null != period) {
            return;
        }
        Object deadline = this.getPageCache().get("deadline_" + org.getPkValue());
        if (null != deadline) {
            return;
        }
        //当前组织消费税纳税主体信息
        TaxResult<List<DynamicObject>> result = TaxcMainDataServiceHelper.queryTaxcMainXfsByOrgId(Collections.singletonList(org.getLong("id")));
        // A failed or empty result leaves both period and deadline unset.
        if (result.isSuccess() && !EmptyCheckUtils.isEmpty(result.getData())) {
            //纳税主体信息
            DynamicObject taxmain = result.getData().get(0);
            //纳税主体注册地址
            DynamicObject registerAddress = getAdmindivision(taxmain.getLong("registeraddress.id"));
            //注册地址 省
            long provinceid = 0L;
            //注册地址 市
            long cityid = -1L;
            // With no address, the filters below use province 0 and city -1.
            if (registerAddress != null) {
                // The branches treat basedatafield as the level: 1 is a province, 2 a city, 3 a
                // district, and above 3 a street.
                long level = registerAddress.getLong("basedatafield");
                //地址是省，
                if (level == 1L) {
                    provinceid = registerAddress.getLong("id");
                }
                // 地址是市
                else if (level == 2L) {
                    cityid = registerAddress.getLong("id");
                    provinceid = registerAddress.getLong("parent");
                }
                //地址是区
                else if (level == 3L) {
                    cityid = registerAddress.getLong("parent");
                    DynamicObject city = getAdmindivision(cityid);
                    provinceid = city.getLong("parent");
                }
                //地址是街道
                else if (level > 3L) {
                    // A street walks up through its district and city; a missing district or city
                    // stops the walk, leaving the defaults.
                    long regionid = registerAddress.getLong("parent");
                    DynamicObject area = AddressUtils.getAdmindivision(regionid);
                    if (area != null) {
                        cityid = area.getLong("parent");
                        DynamicObject city = AddressUtils.getAdmindivision(cityid);
                        if (city != null) {
                            provinceid = city.getLong("parent");
                        }
                    }
                }
            }
            Date now = new Date();
            //当期（日历）年
            int year = DateUtils.getYearOfDate(now);
            //当期（日历）月
            int month = DateUtils.getMonthOfDate(now);
            //申报期限
            String deadlineType = "2";
            // deadlineType "2" is the monthly calendar method and "1" the quarterly one.
            DynamicObjectCollection categoryentryentity = taxmain.getDynamicObjectCollection("categoryentryentity");
            Optional<DynamicObject> taxtypes = categoryentryentity.stream().filter(entry -> "xfs".equals(entry.getString("taxtype"))).findFirst();
            // For quarterly filing the month becomes the quarter's first month, so a run in month
            // 5 reads the "april" column.
            if (taxtypes.isPresent()) {
                String deadlineStr = taxtypes.get().getString("deadline");
                // 按季申报
                if ("ajsb".equals(deadlineStr)) {
                    //征期日期类型为季
                    deadlineType = "1";
                    //当期月
                    month = DateUtils.getMonthOfDate(DateUtils.getFirstDateOfSeason(now));
                }
                // The deadline is cached as soon as an xfs entry exists, even if no calendar row
                // is found below.
                getPageCache().put("deadline_" + org.getPkValue(), deadlineStr);
            }
            // Calendar rows are filtered by tax type "1", the method and the current year.
            QFilter provinceFilter = new QFilter("entryentity.provinces", "=", provinceid);
            QFilter cityFilter = new QFilter("entryentity.city", "=", cityid);
            QFilter taxtypeFilter = new QFilter("entryentity.taxtype", "=", "1");
            QFilter methodsFilter = new QFilter("entryentity.methods", "=", deadlineType);
            QFilter yearFilter = new QFilter("year", "=", String.valueOf(year));

            DynamicObject taxCalendar;
            // 计划单列市按市匹配
            if (RegisterAddressUtil.PLAN_SINGLE_CITY_LIST.contains(cityid)) {
                // Cities in PLAN_SINGLE_CITY_LIST are matched by province and city; all other orgs
                // are matched by province only.
                taxCalendar = QueryServiceHelper.queryOne("tpo_tax_calendar", "id, entryentity." + monthMap.get(month) + " as date", new QFilter[]{provinceFilter, cityFilter, taxtypeFilter, methodsFilter, yearFilter});
            }
            //按省匹配
            else {
                taxCalendar = QueryServiceHelper.queryOne("tpo_tax_calendar", "id, entryentity." + monthMap.get(month) + " as date", new QFilter[]{provinceFilter, taxtypeFilter, methodsFilter, yearFilter});
            }
            if (taxCalendar != null) {
                String datestr = taxCalendar.getString("date");
                String yearmsg = ResManager.loadKDString("年", "TcctBizAppHomePlugin_1", "taxc-tcct-formplugin", new Object[0]);
                // Only text containing 日 is parsed; it is prefixed with the year and 年 and read
                // with the YYYYMMDD_CHINESE pattern.
                if (datestr.contains(ResManager.loadKDString("日", "TcctBizAppHomePlugin_0", "taxc-tcct-formplugin", new Object[0]))) {
                    String str = year + yearmsg + datestr;
                    Date date = DateUtils.stringToDate(str, DateUtils.YYYYMMDD_CHINESE);
                    //所属期
                    String periodStr;
                    //已过申报截止日，所属期为本月
                    if (now.after(date)) {
                        periodStr = DateUtils.formatMonth(now);
                    }
                    //未过申报截止日，所属期为上月
                    else {
                        periodStr = DateUtils.getLastMonthFirstDateStr("yyyy-MM");
                    }
                    // A period is cached only when a deadline day was parsed.
                    getPageCache().put("period_" + org.getPkValue(), periodStr);
                }
            }
        }

    }

    /**
     * 获取行政区划
     *
     * @param id id
     * @return 行政区划单据体
     */
    private DynamicObject getAdmindivision(Long id) {
        // Returns the row's id, parent and level, or null when no row matches.
        QFilter idFilter = new QFilter("id", "=", id);
        return QueryServiceHelper.queryOne("bd_admindivision", "id, parent, basedatafield", new QFilter[]{idFilter});
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        if ("org".equals(e.getProperty().getName())) {
            ChangeData[] changeData = e.getChangeSet();
            if (changeData != null && changeData.length > 0) {
                // Only the first change entry is read.
                DynamicObject newOrg = (DynamicObject) changeData[0].getNewValue();
                if (null == newOrg) {
                    getView().getModel().setValue("org", getPageCache().get("org"));
                    return;
                }
                String neworgid = newOrg.getString("id");
                // The org check uses the form's app id here, while afterCreateNewData passes
                // "tcct".
                String appid = this.getView().getFormShowParameter().getAppId();
                // 若新选组织未开通消费税则组织还原
                if (OrgCheckUtil.check(this.getView(), neworgid, appid, "xfs")) {
                    // The revert to the cached org happens before refreshCache, so the cache is
                    // rebuilt for the org the model holds afterwards.
                    getView().getModel().setValue("org", getPageCache().get("org"));
                }
            }
            // The cache is refreshed before the view so the cards read updated keys.
            refreshCache();
            refreshView();
        }
    }

    /**
     * 刷新卡片容器
     */
    private void refreshView() {
        IClientViewProxy proxy = getView().getService(IClientViewProxy.class);
        Map<String, Object> dataMap = new HashMap<>();
        // Calls the container's "trigger" method with an empty map as its only argument.
        proxy.invokeControlMethod("gridcontainerap", "trigger", new Object[]{dataMap});
    }

    /**
     * @param e 自定义事件
     *          收到卡片容器的刷新事件时刷新卡片
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        // Only the container's own refresh key is handled.
        if ("refreshFromGridContainer".equals(e.getKey())) {
            refreshView();
        }
    }

}
