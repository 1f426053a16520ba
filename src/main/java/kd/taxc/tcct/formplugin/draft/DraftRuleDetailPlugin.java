/*
 * Shows a popup list of the fetch-rule detail rows for one tax item. The rows are selected by the
 * caller's serial number, type, tax period, field type and item type, and the popup never saves
 * them. When the field type is countfield, the amount column caption becomes a quantity caption.
 */
package kd.taxc.tcct.formplugin.draft;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DraftRuleDetailPlugin extends AbstractFormPlugin {

	public static final String DRAFT_DATA_DETAIL = "tcct_draft_data_detail";
	public static final String ENTRYENTITY = "entryentity";
	
	public void afterCreateNewData(EventObject e) {
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();

		QFilter qFilter = new QFilter("taxaccountserialno", "=", customParams.get("taxaccountserialno"))
				.and("type", "=", customParams.get("type"))
				.and("taxperiod", "=", customParams.get("taxperiod"))
				.and("filedtype", "=", customParams.get("filedtype"))
				.and("itemtype","=",customParams.get("itemtype"));
		
		IDataModel model = this.getModel();
		// The grid is cleared first, so it holds only this query's rows; with no match it stays
		// empty and is not refreshed.
		model.deleteEntryData(ENTRYENTITY);
		DynamicObject[] detailObjects = BusinessDataServiceHelper.load(DRAFT_DATA_DETAIL,
				"taxperiod,table,amountfield,datatype,datadirection,fetchamount,filtercondition,absolute", new QFilter[] { qFilter });
		if (detailObjects.length > 0) {
			// Values are set between beginInit and endInit so they load as initial data, not as
			// user edits.
			model.beginInit();
			model.batchCreateNewEntryRow(ENTRYENTITY, detailObjects.length);
			int rowIndex = 0;
			for (DynamicObject dynamicObject : detailObjects) {

				model.setValue("taxperiod", dynamicObject.get("taxperiod"), rowIndex);
				
				// The datatype property is loaded but never copied into the grid.
				model.setValue("amountfield", dynamicObject.get("amountfield"), rowIndex);
				model.setValue("absolute", dynamicObject.get("absolute"), rowIndex);
				model.setValue("datadirection", dynamicObject.get("datadirection"), rowIndex);
				model.setValue("fetchamount", dynamicObject.get("fetchamount"), rowIndex);
				model.setValue("filtercondition", dynamicObject.get("filtercondition"), rowIndex);
				model.setValue("table", dynamicObject.get("table"), rowIndex);
				rowIndex++;
			}
			model.endInit();
			this.getView().updateView(ENTRYENTITY);
		}
		// 数量字段时修改金额字段的标题
		if("countfield".equals(customParams.get("filedtype"))) {
			FieldEdit amountfield = this.getControl("amountfield");
			amountfield.setCaption(new LocaleString(ResManager.loadKDString("数量字段", "DraftRuleDetailPlugin_0", "taxc-tcct-formplugin", new Object[0])));
		}
	}

}
