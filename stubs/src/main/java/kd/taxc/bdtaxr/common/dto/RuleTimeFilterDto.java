/*
 * Keeps only the dates, filter list and field map; the constructor drops advancedconf,
 * fieldsubname and entryName.
 */
package kd.taxc.bdtaxr.common.dto;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;

/** Stand-in for the tax base module's carrier of a fetch rule's date filter request. */
public class RuleTimeFilterDto {

    private final Date startDate;
    private final Date endDate;
    private final List<QFilter> filterList;
    private final Map<String, String> fieldMap;

    public RuleTimeFilterDto(String advancedconf, Date startDate, Date endDate, List<QFilter> filterList,
                             String fieldsubname, Map<String, String> fieldMap, String entryName) {
        this.startDate = startDate;
        this.endDate = endDate;
        this.filterList = filterList;
        this.fieldMap = fieldMap;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public List<QFilter> getFilterList() {
        return filterList;
    }

    public Map<String, String> getFieldMap() {
        return fieldMap;
    }
}
