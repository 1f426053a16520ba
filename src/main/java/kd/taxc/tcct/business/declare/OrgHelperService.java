/*
 * Provides organization lookups used by declaration validation and generation. findTaxMain fetches
 * the organization's consumption-tax taxpayer record, and findTaxInfos picks one tax-type card
 * from that record's "categoryentryentity" rows. RequestValidator chains the two to reach the
 * "xfs" card. checkOrgDeclaration is an instance method, unlike the two static lookups, and
 * queries the latest organization-group data directly.
 */
package kd.taxc.tcct.business.declare;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;

/**
 * @Description 组织 工具类
 */
public class OrgHelperService {

    /**
     * 根据组织id查询纳税人信息
     *
     * @param orgid
     * @return
     */
    public static DynamicObject findTaxMain(Long orgid) {
        // The query takes a list of org ids; only one is passed, so at most the first returned
        // record is used.
        TaxResult<List<DynamicObject>> result = TaxcMainDataServiceHelper.queryTaxcMainXfsByOrgId(Collections.singletonList(orgid));
        // A failed service call and an empty result both yield null instead of an exception;
        // callers such as RequestValidator.getTaxMain turn the null into a business error.
        if (!result.isSuccess() || !EmptyCheckUtils.isNotEmpty(result.getData())) {
            return null;
        }
        return result.getData().get(0);
    }

    /**
     * 从纳税人信息中找到指定种类的 纳税人税种卡片
     *
     * @param taxmain 纳税人信息
     * @param taxtype 纳税人税种种类
     * @return
     */
    public static DynamicObject findTaxInfos(DynamicObject taxmain, String taxtype) {
        DynamicObjectCollection dynamicObjects = taxmain.getDynamicObjectCollection("categoryentryentity");
        // Returns the first matching row when several share the tax type, and null when none
        // match.
        return dynamicObjects.stream().filter(s -> taxtype.equals(s.getString("taxtype")))
                .findFirst().orElse(null);
    }


    /**
     * 判断该组织在属期内是否属于指定申报方式的已审核组织分组。
     *
     * @param orgid
     * @param skssqq     属期起
     * @param skssqz     属期止
     * @param declaration 申报方式
     * @return
     */
    public Boolean checkOrgDeclaration(Long orgid, Date skssqq, Date skssqz, String declaration, String taxtype) {

        // All six filters must hold, so the group must cover the whole period. For a period from 1
        // January to 31 March, a group effective from 1 February fails, and so does one that
        // became invalid on 15 March. A null invalid date counts as open-ended.
        QFilter statusFilter = new QFilter("status", "=", "2");
        QFilter orgFilter = new QFilter("orgrow.orgid", "=", orgid);
        QFilter taxTypeFilter = new QFilter("taxtype", "=", taxtype);
        QFilter declarationFilter = new QFilter("orgrow.declaration", "=", declaration);
        QFilter effectDateFilter = new QFilter("effectdate", "<=", skssqq);
        QFilter invalidDateFilter = new QFilter("invaliddate", "is null", null).or(new QFilter("invaliddate", ">=", skssqz));
        return QueryServiceHelper.exists("tctb_org_group_latest", new QFilter[]{statusFilter, orgFilter, taxTypeFilter, declarationFilter, effectDateFilter, invalidDateFilter});
    }


}
