package kd.taxc.bdtaxr.common.taxdeclare.draft.fi;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * Stand-in for the tax base module's ledger balances: the rows of the balance entity for the
 * first month of the period (opening balance, "begin") or its last month (closing, "end"), by
 * their "period" field.
 */
public class GetGLBalanceCommonUtil {

    public static DynamicObjectCollection queryAccountingList(String entity, String select, String advancedconf,
                                                              String amountField, String startDate, String endDate,
                                                              List<QFilter> filters) {
        boolean begin = "begin".equals(JSON.parseObject(advancedconf).getString("balance"));
        List<QFilter> all = new ArrayList<>(filters);
        all.add(new QFilter("period", "=", DateUtils.getFirstDateOfMonth(DateUtils.stringToDate(begin ? startDate : endDate))));
        return QueryServiceHelper.query(entity, select, all.toArray(new QFilter[0]));
    }
}
