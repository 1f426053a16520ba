/*
 * Creates an empty consumption-tax-and-surcharge declaration for one organization and returns the
 * keys of the new record. generate reads the organization's consumption-tax card through
 * RequestValidator to choose a monthly or quarterly period before the request date. It refuses to
 * continue if a declaration already exists for that period. It then builds a DeclareRequestModel
 * from the model id, a generated id and a bill number, and passes it as JSON to the multi-table
 * create service. The request is expected to have been checked by
 * RequestValidator.validateDeclareRequest, because orgId is parsed here without its own error
 * handling.
 */
package kd.taxc.tcct.business.declare;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereport.service.impl.XfsjfjDeclareReportServiceImpl;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.common.helper.YbnsrServiceHelper;
import kd.taxc.bdtaxr.common.helper.tpo.declare.MultiDeclareReportDataServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.vo.DeclareRequest;
import kd.taxc.bdtaxr.formplugin.pluginService.taxdeclare.TaxDeclarePluginService;

/**
 * @Description 消费税及附加 申报
 */
public class DeclareServiceHelper {

    /**
     * 生成 消费税及附加 申报
     *
     * @param requestVo
     */
    public static Map<String, Object> generate(DeclareRequest requestVo) {
        // 根据组织 生成申报数据
        String orgId = requestVo.getOrgId();
        Date declareDate = requestVo.getExecuteTime(); //申报日期
        String templateType = requestVo.getCategory(); // 模板编码类型
        String taxcatetory = requestVo.getTaxcatetory();
        // Throws a KDBizException if the organization has no taxpayer record or no card of type
        // "xfs"; its "deadline" field selects the period length.
        DynamicObject taxInfos = RequestValidator.getXfsCard(Long.valueOf(orgId));
        String deadline = taxInfos.getString("deadline");
        Date startDate;
        Date endDate;
        // Quarterly filing looks back one quarter: for a request dated in April, stepping back
        // three months lands in January, so the period is the quarter that contains January. A
        // month other than 1, 4, 7 or 10 throws after the dates are computed; the boolean result
        // is not used.
        if ("ajsb".equals(deadline)) {
            startDate = DateUtils.getFirstDateOfSeason(DateUtils.addMonth(declareDate, -3));
            endDate = DateUtils.getLastDateOfSeason(startDate);
            RequestValidator.isDeclareMoth(declareDate);
        } else {
            // Monthly filing covers the whole previous month: a request dated 10 March gives a
            // period from the first to the last day of February.
            startDate = DateUtils.getFirstDateOfMonth(DateUtils.addMonth(declareDate, -1));
            endDate = DateUtils.getLastDateOfMonth(startDate);
        }
        // 申报期
        DynamicObject declareMain = YbnsrServiceHelper.queryMultiDeclareMain(MultiTableEnum.TSCOO1.getDeclareMainTable(),
                Long.parseLong(orgId), taxcatetory, DateUtils.format(startDate), DateUtils.format(endDate), null);
        // Any declaration already stored for this organization, tax category and formatted period
        // blocks a second one.
        if (declareMain != null) {//已存在的申报表
            throw new KDBizException(ResManager.loadKDString("该组织已存在当前属期的申报表。", "DeclareServiceHelper_1", "taxc-tcct-formplugin", new Object[0]));

        }
        DeclareRequestModel requestModel = new DeclareRequestModel();
        requestModel.setModelId(getModelId());
        // The id is generated here rather than by the create service, so the returned "Id" comes
        // from the service's response data.
        requestModel.setId(TaxDeclarePluginService.generateSBBId(null)); //申报主表id
        requestModel.setBillNo(getBillNo(orgId, startDate, endDate));
        requestModel.setOrgId(Long.parseLong(orgId));
        requestModel.setTemplateType(templateType);
        requestModel.setSkssqq(DateUtils.format(startDate));
        requestModel.setSkssqz(DateUtils.format(endDate));
        TaxResult<Map> mapTaxResult = MultiDeclareReportDataServiceHelper.create(SerializationUtils.toJsonString(requestModel));
        // A failed create throws with the create service's message.
        if (mapTaxResult.isSuccess()) {
            // The returned map holds the org id as a Long and both period bounds as the formatted
            // strings sent in the request.
            Map<String, String> data = mapTaxResult.getData();
            Map<String, Object> requestMap = new HashMap<>(1);
            requestMap.put("orgId", requestModel.getOrgId());
            requestMap.put("skssqq", requestModel.getSkssqq());
            requestMap.put("skssqz", requestModel.getSkssqz());//属期止
            requestMap.put("Id", data.get("id"));
            return requestMap;
        }
        throw new KDBizException(mapTaxResult.getMessage());
    }

    /**
     * Delegates numbering to a fresh report service instance with an empty extra-parameter map;
     * the period dates and org id determine the number.
     */
    private static String getBillNo(String orgid, Date skssqq, Date skssqz) {
        XfsjfjDeclareReportServiceImpl declareReportService = new XfsjfjDeclareReportServiceImpl();
        return declareReportService.getBillNumber(skssqq, skssqz, orgid, new HashMap<>());
    }

    /**
     * Resolves the model whose number comes from MultiTableEnum.TSCOO1, loading only its id from
     * the cached "tpo_model" data, and throws IllegalArgumentException when no such model is
     * found.
     */
    private static Long getModelId() {
        QFilter qFilter = new QFilter("number", "=", MultiTableEnum.TSCOO1.getModel());
        DynamicObject model = BusinessDataServiceHelper.loadSingleFromCache("tpo_model", "id", qFilter.toArray());
        if (model == null) {
            throw new IllegalArgumentException("No Such Model!");
        }
        return model.getLong("id");
    }

}
