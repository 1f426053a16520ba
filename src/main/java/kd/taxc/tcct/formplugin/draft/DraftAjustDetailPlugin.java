/*
 * Shows and saves one manual adjustment of a draft accrual amount in a popup. On creation it fills
 * a list with the fetch-rule detail rows that match the caller's parameters. It also fills a
 * one-row card with either the stored adjustment or the summary's current amount. On OK it builds
 * a new adjustment record from the summary record, the sum of the listed fetch amounts and the
 * entered adjustment. It then replaces any earlier matching record, returns the serial number to
 * the parent and closes. Every query rebuilds its filters from the form show parameter's custom
 * params, which are the only shared state.
 */
package kd.taxc.tcct.formplugin.draft;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Button;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;

public class DraftAjustDetailPlugin extends AbstractFormPlugin{
	/**
	 * Serves both as a custom-param key and as the org reference field name; getSummary and
	 * getDetail expect its param value to be a numeric string.
	 */
	private static final String ORG = "orgid";
	/**
	 * STARTDATE and ENDDATE are only custom-param keys; their string values are parsed to dates
	 * and matched against the skssqq and skssqz fields.
	 */
	public static final String STARTDATE = "startDate";
	public static final String ENDDATE = "endDate";
	public static final String SKSSQQ = "skssqq";
	public static final String SKSSQZ = "skssqz";
	private static final String ENTRYENTITY_CARD = "entryentitycard";
	private static final String ENTRYENTITY_LIST = "entryentitylist";
	public static final String DRAFT_DATA_DETAIL = "tcct_draft_data_detail";
	public static final String DRAFT_TZ_DETAIL = "tcct_draft_tz_detail";
	public static final String BEFOREAMOUNT ="beforeamount";
	public static final String BUSINESSNAME ="businessname";
	public static final String ADJUSTAMOUNT ="adjustamount";
	public static final String AFTERAMOUNT ="afteramount";
	private static final String BTNOK = "btnok";
	public static final String AMOUNTTYPE = "amounttype";
	public static final String TAXACCOUNTSERIALNO = "taxaccountserialno";
	public static final String SERIALNO = "serialno";
	public static final String BTNCANCEL = "btncancel";
	
    /**
     * initList runs before initCards, but neither uses the other's result, since each queries the
     * database itself.
     */
    public void afterCreateNewData(EventObject e) {
    	initList();
    	initCards();
    	
    	Object readonly = this.getView().getFormShowParameter().getCustomParam("readonly");
		// Boolean.TRUE.equals only matches a Boolean, so a readonly param passed as the string
		// "true" leaves the fields editable.
		if(readonly!=null&&Boolean.TRUE.equals(readonly)) {//只读时禁用调整字段并隐藏按钮
			this.getView().setEnable(Boolean.FALSE, new String[] {ADJUSTAMOUNT,AFTERAMOUNT});
			this.getView().setVisible(Boolean.FALSE, new String[] {BTNOK,BTNCANCEL});
		}
    	
    	// initList refreshes only the list grid, so the whole view is refreshed here after the
    	// card and the enable/visible changes.
    	this.getView().updateView();
	}
	
	/**
	 * 注册界面的一些监听事件
	 */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 按钮点击事件监听
        this.addClickListeners(new String[] {BTNOK});
    }

    @Override
    public void click(EventObject evt) {
        Object source = evt.getSource();
        if (source instanceof Button) {
            Button btn = (Button) source;
            // Only btnok is registered in registerListener, so this is the only key that reaches
            // click.
            if(btn.getKey().equals(BTNOK)) {
            	
            	// The summary is queried again rather than taken from the form, and amounttype is
            	// the same param initCards used to pick the summary field shown as the
            	// before-amount.
            	DynamicObject summaryObject = getSummary();
            	String amounttype = (String) this.getView().getFormShowParameter().getCustomParams().get(AMOUNTTYPE);
            	MainEntityType entityType = EntityMetadataCache.getDataEntityType(DRAFT_TZ_DETAIL);
            	DynamicObject tzDetail = new DynamicObject(entityType);
            	tzDetail.set("taxperiod", summaryObject.get("taxperiod"));
            	tzDetail.set(BUSINESSNAME, summaryObject.get(BUSINESSNAME));
            	tzDetail.set(ORG, summaryObject.get(ORG));
            	
            	//第一次调整时，调整的起始值为取数数值，递进调整时，调整的起始值为递进调整前的上期数值
            	BigDecimal beforeamount = calBeforeAmount();
            	tzDetail.set(BEFOREAMOUNT, beforeamount);
            	
            	//调整金额
            	BigDecimal adjustamount = this.getModel().getEntryEntity(ENTRYENTITY_CARD).get(0).getBigDecimal(ADJUSTAMOUNT);
            	//第一次调整时，调整后的结果=取数+调整的起始值，递进调整时，调整后的结果=上期数值+调整的起始值
            	BigDecimal afteramount = beforeamount.add(adjustamount);
            	tzDetail.set(ADJUSTAMOUNT, adjustamount);
            	tzDetail.set(AFTERAMOUNT, afteramount );
            	
            	tzDetail.set(SKSSQQ, summaryObject.get(SKSSQQ));
            	tzDetail.set(SKSSQZ, summaryObject.get(SKSSQZ));
            	// Links the adjustment back to the summary record by its id.
            	tzDetail.set("draftsumarryid", summaryObject.get("id"));
            	tzDetail.set(TAXACCOUNTSERIALNO, summaryObject.get(SERIALNO));
            	tzDetail.set(AMOUNTTYPE, amounttype);
            	
            	//删除旧数据
            	deleteDetails(summaryObject, amounttype);
            	//保存新数据
            	SaveServiceHelper.save(new DynamicObject[] {tzDetail });
            	
            	//将流水号返回给父页面
            	HashMap<String, Object> returnData = new HashMap<String, Object>();
            	// The old record is deleted before the save because the delete filter would also
            	// match the new record. This leaves one adjustment per org, date range, serial, tax
            	// period and amount type.
            	returnData.put(SERIALNO, summaryObject.get(SERIALNO));
                // The parent receives only the summary's serial number, under the key serialno.
                this.getView().returnDataToParent(returnData);

                this.getView().close();
            }
        }
    }
	
	/**
	 * 删除税种对应的从表数据
	 * @param summaryObject
	 * @param amounttype 
	 */
	private void deleteDetails(DynamicObject summaryObject,String amounttype) {
		//组织id
		QFilter qFilter1 = new QFilter(ORG, "=", summaryObject.get(ORG+".id"));
		
		//起止日期
		QFilter qFilter2 = new QFilter(SKSSQQ, "=", summaryObject.get(SKSSQQ)).and(SKSSQZ, "=", summaryObject.get(SKSSQZ));
		//税种流水号与所属月份
		QFilter qFilter3 = new QFilter(TAXACCOUNTSERIALNO, "=", summaryObject.get(SERIALNO))
				.and("taxperiod", "=", summaryObject.get("taxperiod"));
		//取数类型：汇总取数-case，计提取数-draft
		QFilter qFilter4 = new QFilter(AMOUNTTYPE, "=", amounttype);
		
		// Only the adjustment of this tax period is removed, the one initCards reads. orgid is a
		// reference, which is why the summary's org id is compared.
		DeleteServiceHelper.delete(DRAFT_TZ_DETAIL, new QFilter[] {qFilter1,qFilter2,qFilter3,qFilter4});
	}
	
	/**
	 * 第一次调整时，调整的起始值为取数数值，递进调整时，调整的起始值为递进调整前的上期数值
	 */
	private BigDecimal calBeforeAmount(){
		// Uses the same query as initList, so the total is the sum of the rows the user sees,
		// taking each raw fetchamount as it is.
		DynamicObject[] detail = getDetail();
		//第一次调整时，调整的起始值为取数数值，递进调整时，调整的起始值为递进调整前的上期数值
		return Arrays.stream(detail).map(s -> s.getBigDecimal("fetchamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
	}
	
	/**
	 * 初始化卡片
	 */
	private void initCards() {
		// 获取初始化参数
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		
		// amounttype is both a filter value here and, in the else branch below, the name of the
		// summary property that holds the amount.
		String amounttype = (String) customParams.get(AMOUNTTYPE);
		
		// 过滤条件
		QFilter tzqFilter = new QFilter(TAXACCOUNTSERIALNO, "=", customParams.get(TAXACCOUNTSERIALNO))
				.and("taxperiod", "=", customParams.get("taxperiod"))
				.and(AMOUNTTYPE, "=", amounttype	);
		
		//初始化单据数据
		IDataModel model = this.getModel();
		// Clearing first means a reopened form still shows exactly one card row.
		model.deleteEntryData(ENTRYENTITY_CARD);
		DynamicObject[] tzdetailObjects = BusinessDataServiceHelper.load(DRAFT_TZ_DETAIL,
				MetadataUtil.getAllFieldString(DRAFT_TZ_DETAIL), new QFilter[] {tzqFilter});
		//默认创建一行
		int rowIndex = this.getModel().createNewEntryRow(ENTRYENTITY_CARD);
		// When several adjustment records match, only the first loaded one is shown.
		if(tzdetailObjects!=null && tzdetailObjects.length>0) {
			DynamicObject tzDetail = tzdetailObjects[0];
			//填充数据
			getModel().setValue(BUSINESSNAME, tzDetail.get(BUSINESSNAME), rowIndex);
			getModel().setValue(BEFOREAMOUNT, tzDetail.get(BEFOREAMOUNT), rowIndex);
			getModel().setValue(ADJUSTAMOUNT, tzDetail.get(ADJUSTAMOUNT), rowIndex);
			getModel().setValue(AFTERAMOUNT, tzDetail.get(AFTERAMOUNT), rowIndex);
		}else {
			//查询调整前的数值
			DynamicObject summaryObject = getSummary();

			getModel().setValue(BUSINESSNAME, summaryObject.get(BUSINESSNAME), rowIndex);
			// With no stored adjustment, before and after both start at the summary's amount for
			// this type and the adjustment field stays empty.
			getModel().setValue(BEFOREAMOUNT, summaryObject.get(amounttype), rowIndex);
			getModel().setValue(AFTERAMOUNT, summaryObject.get(amounttype), rowIndex);
		}
	}
	
    /**
     * 初始化列表数据
     */
    private void initList() {
    	//初始化列表数据
    	IDataModel model = this.getModel();
		// The list is rebuilt from scratch each time; with no matching detail rows it stays empty
		// and no grid refresh is done.
		model.deleteEntryData(ENTRYENTITY_LIST);
		DynamicObject[] detailObjects = getDetail();
		if (detailObjects.length > 0) {
			// Rows are filled between beginInit and endInit so the values are set as initial data
			// rather than as user edits.
			model.beginInit();
			model.batchCreateNewEntryRow(ENTRYENTITY_LIST, detailObjects.length);
			//填充数据
			int rowIndex = 0;
			for (DynamicObject dynamicObject : detailObjects) {
				model.setValue("taxperiod", dynamicObject.get("taxperiod"), rowIndex);
				model.setValue("table", dynamicObject.get("table"), rowIndex);
				model.setValue("amountfield", dynamicObject.get("amountfield"), rowIndex);
				model.setValue("absolute", dynamicObject.get("absolute"), rowIndex);
				model.setValue("datadirection", dynamicObject.get("datadirection"), rowIndex);
				model.setValue("fetchamount", dynamicObject.get("fetchamount"), rowIndex);
				model.setValue("filtercondition", dynamicObject.get("filtercondition"), rowIndex);
				model.setValue(TAXACCOUNTSERIALNO, dynamicObject.get(TAXACCOUNTSERIALNO), rowIndex);
				rowIndex++;
			}
			model.endInit();
			this.getView().updateView(ENTRYENTITY_LIST);
		}
		//判断当前字段是否为数量字段，如果是数量字段，那么标题改为“数量字段”
		if("countfield".equals(getView().getFormShowParameter().getCustomParams().get("filedtype"))) { 
			BasedataEdit amountfield = this.getControl("amountfield");
			amountfield.setCaption(new LocaleString(ResManager.loadKDString("数量字段", "DraftAjustDetailPlugin_0", "taxc-tcct-formplugin", new Object[0])));
		}
    }
    
    /**
     * 获取取数数据
     * @return
     */
    private DynamicObject getSummary() {
    	//获取初始化参数
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		//过滤条件
		QFilter orgFilter = new QFilter(ORG, "=", Long.parseLong((String)customParams.get(ORG)));
		QFilter startFilter = new QFilter(SKSSQQ, "=", DateUtils.stringToDate((String)customParams.get(STARTDATE)));
		QFilter endFilter = new QFilter(SKSSQZ, "=", DateUtils.stringToDate((String)customParams.get(ENDDATE)));
		
		// The summary entity name comes from the caller, so the same popup can read different
		// summary entities and loads all of that entity's fields.
		String summaryEntryName = (String) customParams.get("summaryentryname");
		// The summary's own serialno field is matched against the caller's taxaccountserialno
		// param.
		QFilter summaryQfilter = new QFilter(SERIALNO, "=", customParams.get(TAXACCOUNTSERIALNO))
		         .and("taxperiod", "=",customParams.get("taxperiod"));
		
		return BusinessDataServiceHelper.loadSingle(summaryEntryName,
				MetadataUtil.getAllFieldString(summaryEntryName), new QFilter[] { orgFilter, startFilter, endFilter,summaryQfilter});
    }
    
    /**
     * 获取取数规则数据
     * @return
     */
    private DynamicObject[] getDetail() {
    	//获取初始化参数
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		//过滤条件
		QFilter orgFilter = new QFilter(ORG, "=", Long.parseLong((String)customParams.get(ORG)));
		QFilter startFilter = new QFilter(SKSSQQ, "=", DateUtils.stringToDate((String)customParams.get(STARTDATE)));
		QFilter endFilter = new QFilter(SKSSQZ, "=", DateUtils.stringToDate((String)customParams.get(ENDDATE)));
		
		// All five params must match exactly, on top of org and the start and end dates.
		QFilter qFilter = new QFilter(TAXACCOUNTSERIALNO, "=", customParams.get(TAXACCOUNTSERIALNO))
				.and("type", "=", customParams.get("type"))
				.and("taxperiod", "=", customParams.get("taxperiod"))
				.and("filedtype", "=", customParams.get("filedtype"))
				.and("itemtype","=",customParams.get("itemtype"));
		
		// Only these properties are loaded; initList copies most of them into the list, and
		// calBeforeAmount reads only fetchamount.
		String selectProperties="taxperiod, table, amountfield, datatype, datadirection, fetchamount, filtercondition, absolute, taxaccountserialno";
		return BusinessDataServiceHelper.load(DRAFT_DATA_DETAIL,
				selectProperties, new QFilter[] { orgFilter, startFilter, endFilter, qFilter });
    }
}
