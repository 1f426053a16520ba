package kd.taxc.bdtaxr.common.helper.tctb.taxcmain;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

/**
 * Stand-in for the tax base module's taxpayer service over tctb_taxpayer: the taxpayer of an org,
 * its tax categories (categoryentryentity: taxtype, deadline, enable) and its consumption-tax card
 * (xfsentity).
 */
public class TaxcMainDataServiceHelper {

    public static final String TAXPAYER = "tctb_taxpayer";

    public static TaxResult<DynamicObject> queryTaxcMainByOrgId(long orgId) {
        DynamicObject[] rows = BusinessDataServiceHelper.load(TAXPAYER, "id", new QFilter[]{new QFilter("org", "=", orgId)});
        return TaxResult.success(rows.length == 0 ? null : rows[0]);
    }

    /** The taxpayers of the orgs that have a consumption-tax (xfs) category. */
    public static TaxResult<List<DynamicObject>> queryTaxcMainXfsByOrgId(List<Long> orgIds) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject taxpayer : BusinessDataServiceHelper.load(TAXPAYER, "id", new QFilter[]{new QFilter("org", "in", orgIds)})) {
            if (xfsCategory(taxpayer) != null) {
                result.add(taxpayer);
            }
        }
        return TaxResult.success(result);
    }

    /** Whether the org has a taxpayer with an enabled consumption-tax category. */
    public static TaxResult<Boolean> isTaxcMainXfsEnableByOrgId(Long orgId) {
        DynamicObject taxpayer = queryTaxcMainByOrgId(orgId).getData();
        DynamicObject category = taxpayer == null ? null : xfsCategory(taxpayer);
        return TaxResult.success(category != null && !"false".equals(category.getString("enable")));
    }

    private static DynamicObject xfsCategory(DynamicObject taxpayer) {
        return taxpayer.getDynamicObjectCollection("categoryentryentity").stream()
                .filter(c -> "xfs".equals(c.getString("taxtype"))).findFirst().orElse(null);
    }
}
