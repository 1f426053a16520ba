package kd.taxc.bdtaxr.mservice;

import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.dto.RuleTimeFilterDto;

/**
 * Stand-in for the tax base module's rule filter service: adds the data source's date filter
 * (its field flagged datastate) for the period to the list.
 */
public class RuleFilterService {

    public void setRuleConfigTimeFilter(RuleTimeFilterDto dto) {
        String dateField = dto.getFieldMap().get("datastate");
        if (dateField != null) {
            dto.getFilterList().add(new QFilter(dateField, ">=", dto.getStartDate()));
            dto.getFilterList().add(new QFilter(dateField, "<=", dto.getEndDate()));
        }
    }
}
