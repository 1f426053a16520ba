package kd.taxc.bdtaxr.common.refactor.template;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Stand-in for the tax base module's declaration templates (tpo_template): the one valid for a period. */
public class TemplateUtils {

    public static DynamicObject getTemplateObject(String templateType, Date startDate, Date endDate) {
        QFilter[] filters = {new QFilter("templatetype", "=", templateType), new QFilter("startdate", "<=", startDate),
                new QFilter("enddate", "is null", null).or(new QFilter("enddate", ">=", endDate))};
        return QueryServiceHelper.queryOne("tpo_template", "id,number,templatetype,startdate,enddate", filters);
    }
}
