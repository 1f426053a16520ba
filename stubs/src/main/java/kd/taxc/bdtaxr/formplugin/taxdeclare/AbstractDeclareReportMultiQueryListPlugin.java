package kd.taxc.bdtaxr.formplugin.taxdeclare;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * Stand-in for the tax base module's declaration list: the main records of the model and template
 * types in the grid "entryentity"; a link on the bill number opens the report with the
 * subclass's extra custom parameters.
 */
public abstract class AbstractDeclareReportMultiQueryListPlugin extends AbstractFormPlugin implements HyperLinkClickListener {

    @Override
    public void registerListener(EventObject e) {
        EntryGrid grid = getControl("entryentity");
        grid.addHyperClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        List<Object> models = new ArrayList<>();
        for (DynamicObject model : QueryServiceHelper.query("tpo_model", "id", new QFilter[]{new QFilter("number", "=", getModelNumber())})) {
            models.add(model.get("id"));
        }
        DynamicObject[] mains = BusinessDataServiceHelper.load(MultiTableEnum.TSCOO1.getDeclareMainTable(), "id",
                new QFilter[]{new QFilter("modelid", "in", models), new QFilter("templatetype", "in", getTemplateTypeList())}, "skssqq desc");
        getModel().deleteEntryData("entryentity");
        getModel().beginInit();
        for (DynamicObject main : mains) {
            int row = getModel().createNewEntryRow("entryentity");
            getModel().setValue("mainid", main.get("id"), row);
            getModel().setValue("billno", main.get("billno"), row);
            getModel().setValue("org", main.get("org"), row);
            getModel().setValue("skssqq", main.get("skssqq"), row);
            getModel().setValue("skssqz", main.get("skssqz"), row);
            getModel().setValue("templatetype", main.get("templatetype"), row);
        }
        getModel().endInit();
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        DynamicObject row = getModel().getEntryRowEntity("entryentity", evt.getRowIndex());
        Map<String, Object> customParams = new HashMap<>(8);
        customParams.put("id", row.getString("mainid"));
        customParams.put("orgid", row.getString("org"));
        customParams.put("skssqq", DateUtils.format(row.getDate("skssqq")));
        customParams.put("skssqz", DateUtils.format(row.getDate("skssqz")));
        customParams.put("templatetype", row.getString("templatetype"));
        setExtendCustomParams(customParams, row);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("tcct_declare_sbb");
        parameter.setCustomParams(customParams);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        getView().showForm(parameter);
    }

    protected abstract void setExtendCustomParams(Map<String, Object> customParams, DynamicObject object);

    public abstract String getModelNumber();

    protected abstract List<String> getTemplateTypeList();
}
