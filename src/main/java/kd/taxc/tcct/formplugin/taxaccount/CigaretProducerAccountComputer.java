/*
 * Recomputes the cigarette producer account month by month for each org. compute walks the months
 * from the start's month up to the end, and computeMonth loads or creates that month's record. It
 * takes the opening from the previous month's closing amount, derives the deductible amount and
 * saves the record.
 */
package kd.taxc.tcct.formplugin.taxaccount;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * 卷烟生产企业辅助台账：逐月重算。期初取上月期末，本期准予扣除 = 期初 + 本期购进 + 本期收回 - 期末。
 */
public class CigaretProducerAccountComputer {

    public static final String ACCOUNT_ENTITY = "tcct_cigaret_account";

    /**
     * Months run in ascending order from the first day of the start's month while not after end,
     * so an end part-way through a month still includes that month.
     */
    public void compute(Date start, Date end, List<Long> orgIds) {
        for (Long orgId : orgIds) {
            for (Date month = DateUtils.getFirstDateOfMonth(start); !month.after(end); month = DateUtils.addMonth(month, 1)) {
                computeMonth(orgId, month);
            }
        }
    }

    private void computeMonth(Long orgId, Date month) {
        // A missing month gets a new record for the org and period, so that month is saved even
        // when it had no data.
        DynamicObject account = load(orgId, month);
        if (account == null) {
            account = BusinessDataServiceHelper.newDynamicObject(ACCOUNT_ENTITY);
            account.set("org", orgId);
            account.set("period", month);
        }
        DynamicObject before = load(orgId, DateUtils.addMonth(month, -1));
        // Without a previous month's record the opening amount is zero.
        BigDecimal opening = before == null ? BigDecimal.ZERO : before.getBigDecimal("qmje");
        // Deductible is opening plus purchases plus goods taken back minus closing: 100 + 50 + 30
        // - 40 gives 140.
        BigDecimal deductible = opening.add(account.getBigDecimal("bqgjje")).add(account.getBigDecimal("bqshje"))
                .subtract(account.getBigDecimal("qmje"));
        account.set("qcje", opening);
        account.set("bqkcje", deductible);
        // Each month is saved before the next is computed, and only the previous month's closing
        // amount is read, never its recomputed fields.
        SaveServiceHelper.save(new DynamicObject[]{account});
    }

    private DynamicObject load(Long orgId, Date month) {
        QFilter orgFilter = new QFilter("org", QCP.equals, orgId);
        QFilter periodFilter = new QFilter("period", QCP.equals, month);
        DynamicObject[] accounts = BusinessDataServiceHelper.load(ACCOUNT_ENTITY, "id,org,period,bqgjje,bqshje,qmje,qcje,bqkcje", new QFilter[]{orgFilter, periodFilter});
        // When several records share an org and period, the first one loaded is used.
        return accounts.length == 0 ? null : accounts[0];
    }
}
