/*
 * Holds the checks run before a consumption-tax declaration is generated, each throwing
 * KDBizException with a localized or service-supplied message. validateDeclareRequest runs them in
 * a fixed order: required fields, org status, app authorization, enabled tax card, registration
 * date and the zero-declaration parameter. The card and taxpayer lookups (getXfsCard, getTaxMain)
 * and the quarter-month check are also called by DeclareServiceHelper.generate while it computes
 * the period. Most helpers signal failure only by throwing; their boolean results are true
 * whenever they return.
 */
package kd.taxc.tcct.business.declare;

import java.util.Date;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.enums.TemplateEnum;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.common.vo.DeclareRequest;

/**
 * @Description 请求参数校验
 */
public class RequestValidator {

    private final static Log LOGGER = LogFactory.getLog(RequestValidator.class);


    /**
     * The request is expected to be non-null; only orgId and executeTime are checked for
     * emptiness.
     */
    public static void validateDeclareRequest(DeclareRequest requestVo) {
        if (EmptyCheckUtils.isEmpty(requestVo.getOrgId())) {
            throw new KDBizException(ResManager.loadKDString("请求参数错误，orgId为空", "RequestValidator_0", "taxc-tcct-formplugin", new Object[0]));

        }
        if (EmptyCheckUtils.isEmpty(requestVo.getExecuteTime())) {
            throw new KDBizException(ResManager.loadKDString("请求参数错误，executeTime为空", "RequestValidator_1", "taxc-tcct-formplugin", new Object[0]));

        }

        try {
            // The org id is parsed first inside the try block, so a non-numeric id stops before
            // any service call and gets its own message.
            final long orgId = Long.parseLong(requestVo.getOrgId());
            orgEnable(orgId); // 校验组织是否启用
            isTaxPayerAuth(requestVo.getOrgId());//判断组织是否已被该子应用授权
            isEnableTaxcCard(orgId);//组织需拥有题型为：消费税并且该纳税人税种卡片已启用
            // Compares against the execute time itself, not against the period start computed
            // later. For example, a registration on 20 March fails a request executed on 15 March.
            boolean verifyRegisterTimeSuccess = verifyRegistertime(requestVo.getOrgId(), requestVo.getExecuteTime());
            if (!verifyRegisterTimeSuccess) {
                throw new KDBizException(ResManager.loadKDString("当前确认申报的所属税期不得早于企业登记时间。", "RequestValidator_2", "taxc-tcct-formplugin", new Object[0]));
            }
            // Only zero-declaration filing is handled, so the tcct "zerodeclare" parameter must be
            // on for this org.
            boolean zerodeclare = SystemParamUtil.getZeroDeclareParameter("tcct", "zerodeclare", orgId);
            if (!zerodeclare) {
                throw new KDBizException(ResManager.loadKDString("目前仅支持核定零申报场景，请前往税务参数启用消费税“核定零申报”参数。", "RequestValidator_4", "taxc-tcct-formplugin", new Object[0]));
            }
        } catch (NumberFormatException e) {
            throw new KDBizException(ResManager.loadKDString("请求参数错误，组织ID包含非数字字符。", "RequestValidator_3", "taxc-tcct-formplugin", new Object[0]));
        }

    }


    // 判断组织是否启用
    private static void orgEnable(Long orgId) {
        // Calls the tctb OrgCheckService remotely and throws its "failInfo" when the returned
        // "code" equals "true", ignoring case; any other code lets validation continue.
        Map<String, String> map = (Map) DispatchServiceHelper.invokeBizService("taxc", "tctb", "OrgCheckService", "orgEnable", new Object[]{orgId, true});
        if (StringUtils.equalsIgnoreCase(map.get("code"), "true")) {
            throw new KDBizException(map.get("failInfo"));
        }
    }

    //判断该组织是否已被该子应用授权
    private static void isTaxPayerAuth(String orgId) {
        // 当前组织已被此应用授权
        Map<String, String> map = (Map) DispatchServiceHelper.invokeBizService("taxc", "tctb", "OrgCheckService", "isTaxPayerAuth", new Object[]{orgId, TemplateEnum.CCXWS.getDeclarePage(), true});
        if (StringUtils.equalsIgnoreCase(map.get("code"), "true")) {
            throw new KDBizException(map.get("failInfo"));
        }
    }

    // 组织需拥有题型为：消费税并且该纳税人税种卡片已启用
    private static void isEnableTaxcCard(Long orgid) {
        TaxResult<Boolean> result = TaxcMainDataServiceHelper.isTaxcMainXfsEnableByOrgId(orgid);
        // A failed query throws the service's own message, while a successful query reporting the
        // tax as not enabled throws a localized one.
        if (result.isSuccess()) {
            Boolean xfsEnable = result.getData();
            if (!xfsEnable) {
                throw new KDBizException(ResManager.loadKDString("消费税税种尚未启用。", "RequestValidator_5", "taxc-tcct-formplugin", new Object[0]));
            }
        } else {
            throw new KDBizException(result.getMessage());
        }
    }

    // 校验登记时间 , 当前确认申报的所属税期不得早于企业登记时间。
    private static boolean verifyRegistertime(String orgId, Date executeTime) {
        boolean isSuccess = true;
        // A blank org id, a missing taxpayer record or a null registration time all count as
        // passing; only a registration time strictly after the execute time fails.
        if (StringUtil.isNotBlank(orgId)) {
            TaxResult<DynamicObject> result = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(Long.parseLong(orgId));
            if (result.isSuccess() && EmptyCheckUtils.isNotEmpty(result.getData())) {
                DynamicObject dynamicObject = result.getData();
                Date fregistertime = dynamicObject.getDate("registertime");
                if (Objects.nonNull(fregistertime)) {
                    if (fregistertime.after(executeTime))
                        isSuccess = false;
                }
            }
            return isSuccess;
        } else {
            return true;
        }
    }

    /**
     * 判断是否是季报(1.4.7.10)月
     *
     * @param executeTime
     * @return
     */
    public static boolean isDeclareMoth(Date executeTime) {
        // Never returns false: any month other than January, April, July or October throws, so
        // callers use it as an assertion.
        int monthOfDate = DateUtils.getMonthOfDate(executeTime);
        if (monthOfDate == 1 || monthOfDate == 4 || monthOfDate == 7 || monthOfDate == 10) {
            return true;
        } else {
            throw new KDBizException(ResManager.loadKDString("申报月份不是1,4,7,10月。", "RequestValidator_7", "taxc-tcct-formplugin", new Object[0]));
        }
    }

    /**
     * 从主主体中查询到消费税卡片,
     *
     * @param taxMain
     * @return
     */
    public static DynamicObject getXfsCard(DynamicObject taxMain) {
        // Same check as the Long overload, for callers that already hold the taxpayer record.
        DynamicObject taxInfos = OrgHelperService.findTaxInfos(taxMain, "xfs");
        if (taxInfos == null) {
            throw new KDBizException(ResManager.loadKDString("该组织不存在消费税税种卡片。", "RequestValidator_6", "taxc-tcct-formplugin", new Object[0]));
        }
        return taxInfos;
    }

    /**
     * 查询到消费税卡片,
     *
     * @param orgid 组织ID
     * @return
     */
    public static DynamicObject getXfsCard(Long orgid) {
        // Throws if the taxpayer record is missing, before looking for the "xfs" card.
        DynamicObject taxMain = getTaxMain(orgid);
        DynamicObject taxInfos = OrgHelperService.findTaxInfos(taxMain, "xfs");
        if (taxInfos == null) {
            throw new KDBizException(ResManager.loadKDString("该组织不存在消费税税种卡片。", "RequestValidator_6", "taxc-tcct-formplugin", new Object[0]));
        }
        return taxInfos;
    }

    /**
     * 查询纳税人信息
     *
     * @param orgId
     * @return
     */
    public static DynamicObject getTaxMain(Long orgId) {
        DynamicObject taxMain = OrgHelperService.findTaxMain(orgId);
        if (taxMain == null) {
            // The org id is inserted into the localized message through its %s placeholder.
            throw new KDBizException(String.format(ResManager.loadKDString("纳税主体信息表中不存在该orgid：%s" , "RequestValidator_9", "taxc-tcct-formplugin", new Object[0]), orgId));
        }
        return taxMain;
    }

    // 应用在黑名单中时不允许使用
    public static boolean isBlackList() {

        // Throws when the blacklist table holds this fixed app id; otherwise returns true, so it
        // never returns false.
        boolean exists = QueryServiceHelper.exists("bos_app_blacklist", new QFilter[]{new QFilter("id", "=", 776933998097226727L)});

        if (exists) {
            throw new KDBizException(ResManager.loadKDString("未开启白名单。"
                    , "RequestValidator_8", "taxc-tcct-formplugin", new Object[0]));
        }
        return true;
    }


}
