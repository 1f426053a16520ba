/*
 * Runs the prepay tab of the tax accrual draft page by supplying the hooks of
 * AbstractTcctDraftPlugin. showData loads the prepay summary records for one org, period range and
 * declare type into the prepayentry grid. Most grid field keys carry the suffix from formatKey.
 * saveClick checks each grid row, maps it onto a new or existing summary record and saves all rows
 * in one batch. showData stores the org id and start date in the page cache, and saveClick reads
 * its header values back from the page cache it is given.
 */
package kd.taxc.tcct.formplugin.draft;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IPageCache;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;

/**
 * 预缴税计提草稿
 */
public class PrepayDraftPlugin extends AbstractTcctDraftPlugin {
	private static final String ENTRYENTITY = "prepayentry";
	public static final String DRAFT_PREPAY_SUMMARY = "tcct_draft_prepay_summary";
	public static final String SKSSQQ = "skssqq";
	public static final String SKSSQZ = "skssqz";
	private static final String ORG_ID = "orgid";

	public static final String SERIALNO = "serialno";
	public static final String BUSINESSNAME = "businessname";
	public static final String TAXITEM = "taxitem";
    public static final String YJSE = "yjse";

	/**
	 * Registers this plugin on the grid so hyperLinkClick receives clicks on its link cells.
	 */
	public void initialize() {
        EntryGrid entryGrid = this.getControl(ENTRYENTITY);
        entryGrid.addHyperClickListener(this);
	}


	@Override
	public String currentTabName() {
		// Tab identifier that the base draft plugin uses for this tab.
		return "prepay";
	}

	@Override
	public String entityName() {
		return DRAFT_PREPAY_SUMMARY;
	}

	@Override
	public void showData(boolean isNew) {
		Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
		String orgId = (String)customParams.get(ORG_ID);
		String startDate = (String)customParams.get(SKSSQQ);
		//申报类型，模板唯一的
		String declareType = (String) customParams.get("declaretype");
		// The preset template passes templatetype instead of declaretype, so a blank declaretype
		// falls back to it.
		if (StringUtils.isBlank(declareType)){//预置配置模板单独有一套参数
			declareType=(String)getView().getFormShowParameter().getCustomParam("templatetype");
		}

		QFilter declareTypeQfilter=new QFilter("declaretype", "=", declareType);
		// The org id and start date are kept as raw strings so saveClick can read them later from
		// the page cache.
		getPageCache().put(ORG_ID, orgId);
		getPageCache().put(SKSSQQ, startDate);
		// Long.parseLong throws NumberFormatException if orgid is not a numeric string.
		QFilter orgFilter = new QFilter(ORG_ID, "=", Long.parseLong(orgId));
		Date skssqq = DateUtils.stringToDate((String) customParams.get(SKSSQQ));
		Date skssqz = DateUtils.stringToDate((String) customParams.get(SKSSQZ));
		QFilter skssqqzFilter = new QFilter(SKSSQQ, "=", skssqq).and(new QFilter(SKSSQZ, "=", skssqz));

		IDataModel model = this.getModel();
		model.deleteEntryData(ENTRYENTITY);
		DynamicObject[] genericObjects = BusinessDataServiceHelper.load(DRAFT_PREPAY_SUMMARY,
				MetadataUtil.getAllFieldString(DRAFT_PREPAY_SUMMARY), new QFilter[] { orgFilter,
						skssqqzFilter,declareTypeQfilter },"taxperiod asc,taxitem.number asc");
		if (genericObjects.length > 0) {
			model.beginInit();
			model.batchCreateNewEntryRow(ENTRYENTITY, genericObjects.length);
			int rowIndex = 0;
			for (DynamicObject dynamicObject : genericObjects) {
				// formatKey turns entity field names into grid keys, e.g. serialno becomes
				// serialno3.
				model.setValue(formatKey(SERIALNO), dynamicObject.get(SERIALNO), rowIndex);
				model.setValue(formatKey(TAXITEM), dynamicObject.get(TAXITEM), rowIndex);
				model.setValue(formatKey(BUSINESSNAME), dynamicObject.get(BUSINESSNAME), rowIndex);
				String taxperiod = dynamicObject.getString("taxperiod");
				// taxperiod is stored as a yyyy-MM string; it is turned into a Date for the grid,
				// and a blank period leaves the cell empty.
				if (org.apache.commons.lang3.StringUtils.isNotBlank(taxperiod)) {
					model.setValue(formatKey("taxperiod"), DateUtils.stringToDate(taxperiod, "yyyy-MM"), rowIndex);
				}
				String dataSource = dynamicObject.getString("datasource");
				// The yjse key is used without formatKey, so the grid and the entity share that
				// field name.
				model.setValue(YJSE, dynamicObject.get(YJSE), rowIndex);
				model.setValue(formatKey("datasource"), dataSource, rowIndex);
				// 所属年月、业务名称、税目、金额不让编辑
				getView().setEnable(Boolean.FALSE, rowIndex, new String[] { formatKey("taxperiod"), formatKey(BUSINESSNAME), formatKey(TAXITEM),YJSE });

				rowIndex++;
			}
			model.endInit();
			getView().updateView(ENTRYENTITY);
		}
	}

	@Override
	public void copyEntryRow(int[] selectRows) {
		IDataModel model = getModel();
        // Only the first selected row is copied; the new row is appended at the end and gets no
        // serial number or data source.
        DynamicObject entryRowEntity = getModel().getEntryRowEntity(ENTRYENTITY, selectRows[0]);
        int newEntryRow = model.createNewEntryRow(ENTRYENTITY);
        
        String taxperiodKey = formatKey("taxperiod");
        model.setValue(taxperiodKey, entryRowEntity.get(taxperiodKey), newEntryRow);
        String bizNameKey = formatKey(BUSINESSNAME);
        model.setValue(bizNameKey, entryRowEntity.get(bizNameKey), newEntryRow);
        String taxitemKey = formatKey(TAXITEM);
        model.setValue(taxitemKey, entryRowEntity.get(taxitemKey), newEntryRow);
        model.setValue(YJSE, entryRowEntity.get(YJSE), newEntryRow);
	}

	public void saveClick(IPageCache pageCache) {
	    IDataModel model = this.getModel();
	    int count = model.getEntryRowCount(ENTRYENTITY);
        List<DynamicObject> datas = new ArrayList<>(count);
        // deleteDraftData is inherited and runs before any row is checked.
        deleteDraftData();

        for (int i = 0; i < count; i++) {
            DynamicObject data = model.getEntryRowEntity(ENTRYENTITY, i);
			Object taxPeriod = data.get(formatKey("taxperiod"));
			// Rows are checked in grid order for month, then tax item, then business name; the
			// first failure shows the message on the parent view and throws, so the batch save
			// below is never reached.
			if(taxPeriod == null) {
				this.getView().getParentView().showErrorNotification(ResManager.loadKDString("请选择月份", "PrepayDraftPlugin_2", "taxc-tcct-formplugin", new Object[0]));
				throw new KDBizException(ResManager.loadKDString("请选择月份", "PrepayDraftPlugin_2", "taxc-tcct-formplugin", new Object[0]));
			}
			Object taxItem = data.get(formatKey(TAXITEM));
            if(taxItem == null) {
            	this.getView().getParentView().showErrorNotification(ResManager.loadKDString("请选择税目", "PrepayDraftPlugin_0", "taxc-tcct-formplugin", new Object[0]));
            	throw new KDBizException(ResManager.loadKDString("请选择税目", "PrepayDraftPlugin_0", "taxc-tcct-formplugin", new Object[0]));
            }
            String bizName = (String) data.get(formatKey(BUSINESSNAME));
            if(org.apache.commons.lang3.StringUtils.isBlank(bizName)) {
            	this.getView().getParentView().showErrorNotification(ResManager.loadKDString("请输入业务名称", "PrepayDraftPlugin_1", "taxc-tcct-formplugin", new Object[0]));
            	throw new KDBizException(ResManager.loadKDString("请输入业务名称", "PrepayDraftPlugin_1", "taxc-tcct-formplugin", new Object[0]));
            }
            // If a summary record with the row's primary key already exists, it is loaded and
            // overwritten; otherwise a new record is created.
            Long pkv = (Long) data.getPkValue();
            DynamicObject summary;
            if (QueryServiceHelper.exists(DRAFT_PREPAY_SUMMARY, pkv)) {
                summary = BusinessDataServiceHelper.loadSingle(pkv, DRAFT_PREPAY_SUMMARY);
            } else {
                summary = BusinessDataServiceHelper.newDynamicObject(DRAFT_PREPAY_SUMMARY);
            }
            summary.set(ORG_ID, pageCache.get(ORG_ID));
            // Reverses the conversion in showData, formatting the grid Date back into a yyyy-MM
            // string.
            summary.set("taxperiod", DateUtils.format(data.getDate(formatKey("taxperiod")), "yyyy-MM"));
            summary.set(BUSINESSNAME, data.getString(formatKey(BUSINESSNAME)));
            summary.set(TAXITEM, taxItem);
            summary.set(SERIALNO, data.get(formatKey(SERIALNO)));
            // The start date, end date and declare type come from the page cache passed in, not
            // from the grid row.
            summary.set(SKSSQQ, DateUtils.stringToDate(pageCache.get(SKSSQQ)));
            summary.set(SKSSQZ, DateUtils.stringToDate(pageCache.get(SKSSQZ)));

            summary.set(YJSE, data.get(YJSE));
            summary.set("declaretype", pageCache.get("declaretype"));
            summary.set("datasource", data.get(formatKey("datasource")));
            
            datas.add(summary);
        }


        // One save call covers every row, and it runs only after all rows pass the checks.
        SaveServiceHelper.save(datas.toArray(new DynamicObject[0]));
	}

	public void hyperLinkClick(HyperLinkClickEvent evt) {

	}

	@Override
	public String formatKey(String key) {
		// Appends the int 3 through string concatenation, e.g. taxitem becomes taxitem3.
		return key + 3;
	}

}
