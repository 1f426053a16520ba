/*
 * Drives the cigarette consumption tax declaration form. The declare type is either "xfs" or
 * "xfsjypf". It is kept in the page cache and in the model, and it is pushed into the
 * XFSStatusService before each base-class action. On creation and on each org change, the org's
 * tax card entries that are valid for the period decide which declare types the combo offers.
 * Changing the type, org or period resets the step bar and may reopen the declaration page. On
 * step "1" a missing status record is saved and a draft is built inside its own transaction.
 */
package kd.taxc.tcct.formplugin.declare;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.AbstractDeclarePlugin;
import kd.taxc.bdtaxr.common.taxdeclare.DeclareStepsUtils;
import kd.taxc.bdtaxr.common.taxdeclare.TaxStepsConstant;
import kd.taxc.bdtaxr.common.taxdeclare.XFSStatusService;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgCheckUtil;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcct.formplugin.constant.TcctConstants;
import kd.taxc.tcct.formplugin.engine.EngineUtils;
import kd.taxc.tcct.formplugin.taxaccount.CigaretProducerAccountComputer;
import kd.taxc.tcct.formplugin.utils.DeclareUtil;

/**
 * 烟类消费税 申报
 */
public class TcctDeclarationPlugin extends AbstractDeclarePlugin {

	public static final String ORG            = "org";
	/**
	 * Key of the control that opens the surtax page; it is hidden on creation and shown only while
	 * step "2" has focus.
	 */
	public static final String FJSF_KEY          = "tofjsf";
	/**
	 * Form id opened by the surtax control in a new main tab.
	 */
	public static final String FJSF_DECLARE_PAGE = "tcvat_declare_edit";
	private static      Log    logger            = LogFactory.getLog(TcctDeclarationPlugin.class);

	/**
	 * Field key of the declare-type combo, also used as the page-cache key and as a field of the
	 * status record.
	 */
	public final static String DECLARETYPE       = "declaretype";
	private static final String DECLARE_PAGE_ENTITY  = "tctb_declare";

	/**
	 * Many methods cast getStatusService() to XFSStatusService, so they rely on the service set
	 * here.
	 */
	public TcctDeclarationPlugin() {
		super.setDeclarePageMap(TaxStepsConstant.getTcct());
		super.setStatusService(new XFSStatusService());
	}

	@Override
	public void initialize() {
		super.initialize();
		// The page cache only holds a type after afterCreateNewData or a type change has stored
		// one, so on the first load nothing is passed to the status service here.
		if (StringUtils.isNotBlank(getPageCache().get(DECLARETYPE))) {
			((XFSStatusService) getStatusService()).setDeclaretype((String) getModel().getValue(DECLARETYPE));
		}
	}
	/*
	 * 获取可用的税目
	 */
	private List<DynamicObject> getValidTaxItem(String orgId, Date startDate, Date endDate) {
		// Without a tax card the result is an empty list, and doCustomInAfterCreateNewData then
		// reports that no tax item is available.
		DynamicObject taxCard = DeclareUtil.getTaxCard(orgId);
		if (null != taxCard) {
			return taxCard.getDynamicObjectCollection("xfsentity").stream().filter(x -> {
				// Entries with no start date are never offered, which also avoids calling before()
				// on null below.
				if(x.get("xfsstartdate")==null)return false;
				Date effectivedate = x.getDate("xfsstartdate");
				Date expirydate = x.getDate("xfsenddate");
				// 启用日期和停用日期
				boolean outOfPeriod = (effectivedate.before(startDate) && (expirydate != null && expirydate.before(startDate))) || effectivedate.after(endDate);
				return !outOfPeriod;

			}).collect(Collectors.toList());
		}
		return new ArrayList<>(0);
	}

	/*
	 * 判断申报类别
	 */
	private void setDeclareTypeRange(List<DynamicObject> validTaxItem) {
		// These flags record whether any valid item qualifies for production ("xfs") or wholesale
		// ("xfsjypf") declaration.
		boolean jypf = false;
		boolean jysc = false;
		for(DynamicObject dynamicObject:validTaxItem){
			String tnumber=dynamicObject.getString("xfstaxitemrate.number");
			DynamicObjectCollection taxpoint = dynamicObject.getDynamicObjectCollection("taxpoint");
			// 应税消费品生产
			if(TcctConstants.getTaxItemSCList().contains(tnumber) && taxpoint.size()>0){
				// 生产销售
				for( DynamicObject object:taxpoint ){
					if(TcctConstants.getZshjSCList().contains(object.getString("fbasedataid.number"))) {
						jysc = true;
						break;
					}
				}
			}
			if(TcctConstants.getTaxItemPFList().contains(tnumber) && taxpoint.size()>0){
				// 批发销售
				for( DynamicObject object:taxpoint ){
					if(TcctConstants.getZshjPFList().contains(object.getString("fbasedataid.number"))) {
						jypf = true;
						break;
					}
				}
			}
		}
		// If both flags are set, "xfs" is added first, so it becomes the default choice.
		List<ComboItem> items = new ArrayList<>();
		if (jysc) {
			items.add(new ComboItem(new LocaleString(ResManager.loadKDString("烟类消费税","TcctDeclarationPlugin_1", "taxc-tcct-formplugin", new Object[0])),"xfs"));
		}
		if (jypf) {
			items.add(new ComboItem(new LocaleString(ResManager.loadKDString("卷烟批发消费税","TcctDeclarationPlugin_0", "taxc-tcct-formplugin", new Object[0])),"xfsjypf"));
		}
		ComboEdit comboEdit = getControl(DECLARETYPE);
		comboEdit.setComboItems(items);
		// A default is written only when the model has no type yet. With no items, the combo is
		// emptied and the old value is left unchanged.
		if (items.size() > 0 && StringUtil.isBlank((String) getModel().getValue(DECLARETYPE))) {
			getModel().setValue(DECLARETYPE, null);
			getModel().setValue(DECLARETYPE, items.get(0).getValue());
			((XFSStatusService) getStatusService()).setDeclaretype(items.get(0).getValue());
		}
		getView().updateView();
	}
	@Override
	public void afterCreateNewData(EventObject e) {
		// The surtax control stays hidden until setButtonStyle reaches step "2".
		getView().setVisible(false, FJSF_KEY);
		Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
		initPageStyle();
		// 获取页面模板类型,以页面传参类型为主
		Object templateType = customParams.get("templatetype");
		if(StringUtils.isNotBlank(templateType)){
			getModel().setValue(DECLARETYPE, templateType);
		}else{
			templateType = getModel().getValue(DECLARETYPE);
		}
		// The type is cached so that initialize can re-apply it to the status service.
		getPageCache().put(DECLARETYPE, (String) templateType);
		((XFSStatusService) getStatusService()).setDeclaretype((String) templateType);
		// The base logic runs only after the type is in the cache and in the status service.
		super.afterCreateNewData(e);
	}

	/*
	 * 自定义的初始化代码
	 */
	protected boolean doCustomInAfterCreateNewData(String orgId, String skssqq, String skssqz) {
		List<DynamicObject> validTaxItem = getValidTaxItem(orgId, (Date) this.getModel().getValue("startdate"),
				(Date) this.getModel().getValue("enddate"));
		// The combo is refilled even for an empty list, so a type from a previous org or period
		// disappears.
		setDeclareTypeRange(validTaxItem);

		if (CollectionUtils.isEmpty(validTaxItem)) {
			getView().showErrorNotification(
					ResManager.loadKDString("税种卡片没有可用税目，请前往税种卡片进行配置！", "TcctDeclarationPlugin_2", "taxc-tcct-formplugin", new Object[0]));
			return false;
		}

		if (!validType(getModel().getValue(DECLARETYPE))) {
			return false;
		}

		return true;
	}

	/**
	 * Only "xfs" and "xfsjypf" pass. A blank value shows a "choose a type" tip and any other value
	 * shows a "not yet supported" tip; both return false.
	 */
	private boolean validType(Object type) {
		if (StringUtils.isBlank(type)) {
			getView().showTipNotification(ResManager.loadKDString("请选择申报类别！", "TcctDeclarationPlugin_3", "taxc-tcct-formplugin", new Object[0]));
			return false;
		}
		if (!"xfs".equals(type) && !"xfsjypf".equals(type)) {
			getView().showTipNotification(ResManager.loadKDString("该税目的申报功能尚待开发，敬请期待", "TcctDeclarationPlugin_4", "taxc-tcct-formplugin", new Object[0]));
			return false;
		}
		return true;
	}
	
	public void propertyChanged(PropertyChangedArgs e) {
		// Every property change moves the step bar back to the first step and disables "next".
		initPageStyle();
		// 切换申报类型的时候。
		if (e.getProperty().getName().equals(DECLARETYPE)) {
			ChangeData[] changeData = e.getChangeSet();
			// A cleared combo gives a null new value, which is ignored without any tip.
			if (changeData[0].getNewValue() == null) {
				return;
			}
			if (!validType(changeData[0].getNewValue())) {
				return;
			}
			getPageCache().put(DECLARETYPE, (String) changeData[0].getNewValue());
			((XFSStatusService) getStatusService()).setDeclaretype((String) changeData[0].getNewValue());
			
			// The declaration page is reopened only when OrgCheckUtil.check returns false and the
			// dates are valid; the org branch below uses the same check result.
			if (!OrgCheckUtil.check(this.getView(), this.getPageCache().get("orgid"),
					this.getView().getFormShowParameter().getAppId(), "xfs")
					&& isValidDates((Date) this.getModel().getValue("startdate"),
							(Date) this.getModel().getValue("enddate"))) {
				this.openDeclarePage(getPageCache().get("orgid"), getPageCache().get("skssqq"),
						getPageCache().get("skssqz"));
			}
		} else if (e.getProperty().getName().equals(ORG)) {
			ChangeData[] changeData = e.getChangeSet();
			if (changeData == null || changeData.length <= 0)
				return;

			// Clearing the org writes the previously cached org id back into the model.
			DynamicObject newOrg = (DynamicObject) changeData[0].getNewValue();
			if (null==newOrg) {
				getModel().setValue(ORG, getPageCache().get("orgid"));
				return;
			}
			String newOrgId = newOrg.getString("id");
			// The new id is cached before the check, so later period changes use it.
			getPageCache().put("orgid", newOrgId);

			if (!OrgCheckUtil.check(this.getView(), newOrgId, this.getView().getFormShowParameter().getAppId(),
					"xfs")) {
				List<DynamicObject> validTaxItem = getValidTaxItem(newOrgId,
						(Date) this.getModel().getValue("startdate"), (Date) this.getModel().getValue("enddate"));
				setDeclareTypeRange(validTaxItem);

				// Dates are re-initialised after the type options have been rebuilt for the new
				// org.
				initStartAndEndDate();
			}
		} else {
			// Any other property is treated as a period change. The formatted dates are cached for
			// openDeclarePage, the surtax page and the draft build.
			Date startDate = (Date) this.getModel().getValue("startdate");
			Date endDate = (Date) this.getModel().getValue("enddate");

			getPageCache().put("skssqq", DateUtils.format(startDate));
			getPageCache().put("skssqz", DateUtils.format(endDate));

			// validType shows its tip when the type is missing or unsupported, even if the dates
			// are valid.
			if (this.isValidDates(startDate, endDate) && validType(getModel().getValue(DECLARETYPE))) {
				this.openDeclarePage(getPageCache().get("orgid"), getPageCache().get("skssqq"),
						getPageCache().get("skssqz"));
			}
		}
	}
	
	private void initPageStyle() {
		// 步骤图按钮样式
		DeclareStepsUtils.resetSteps(getDeclarePageMap().size(), "0", "0", getView());
		// 设置按钮样式
		setButtonVisible("1");
		
		getView().setEnable(false, "next");
		getView().setVisible(false, "recalc");
	}
	
	/**
	 * Returns the period choices from the "deadline" of the tax card's first "xfs" category entry.
	 * "aysb" allows only "month" and "ajsb" allows only "season". Anything else, or no card or
	 * entry, allows both. An uncached org is looked up as "0".
	 */
	protected String[] getTaxLimits() {
		String orgId = getPageCache().get("orgid") != null ? getPageCache().get("orgid") : "0";
		DynamicObject taxCard = DeclareUtil.getTaxCard(orgId);
		if (null != taxCard) {
			DynamicObjectCollection categoryentryentity = taxCard.getDynamicObjectCollection("categoryentryentity");
			List<DynamicObject> taxtypes = categoryentryentity.stream().filter(x -> "xfs".equals(x.getString("taxtype"))).collect(Collectors.toList());
			if (!CollectionUtils.isEmpty(taxtypes)) {
				String deadline = taxtypes.get(0).getString("deadline");
				if ("aysb".equals(deadline)) {
					return new String[] { "month" };
				} else if ("ajsb".equals(deadline)) {
					return new String[] { "season" };
				}
			}
		}
		return new String[] { "month", "season" };
	}
	
	/**
	 * If no type is set this returns the string "null", not null.
	 */
	public String getTemplateType() {
		return String.valueOf(getModel().getValue(DECLARETYPE));
	}

	public String getDeclarePageEntity() {
		return DECLARE_PAGE_ENTITY;
	}

	/**
	 * The type is sent under both keys, so the child page's afterCreateNewData can take it from
	 * "templatetype". Only for focuspage "2" are the parent cache flag and a refresh flag added;
	 * refresh is "false" when status is "2" and "true" otherwise.
	 */
	public Map<String, Object> createCustomParams(String orgId, String startdate, String enddate, String status,
			String focuspage) {
		Map<String, Object> customParams = new HashMap<>();
		customParams.put("templatetype", getTemplateType());
		customParams.put(DECLARETYPE, getTemplateType());
		if ("2".equals(focuspage)) {
			customParams.put("ParentCache", "true");
			customParams.put("refresh", String.valueOf(!"2".equals(status)));
		}
		return customParams;
	}
	
	@Override
	public void itemClick(ItemClickEvent evt) {
		FormShowParameter param;
		String key = evt.getItemKey();
		switch (key) {
		// The surtax page gets the org and period from the page cache, not from the model.
		case FJSF_KEY:
			Map<String, Object> customParams = new HashMap<>();
			customParams.put("refresh", Boolean.TRUE);
			customParams.put("type", "fjsf");
			customParams.put("orgid", getPageCache().get("orgid"));
			customParams.put("skssqq", getPageCache().get("skssqq"));
			customParams.put("skssqz", getPageCache().get("skssqz"));
			param = new FormShowParameter();
			param.setFormId(FJSF_DECLARE_PAGE);
			param.setCustomParams(customParams);
			param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			getView().showForm(param);
			break;
		// All other items sync the type first, because the base handling uses the status service.
		default:
			((XFSStatusService) getStatusService()).setDeclaretype(getTemplateType());
			super.itemClick(evt);
		}
	}
	
	protected void beforeShowInnerTbPage(String focuspage, String orgId) {
		// Only step "1" enables "next" and "recalc". It also creates a status record with status
		// "0" when none exists for the org and period, then builds the draft. An existing record
		// skips the draft build.
		if ("1".equals(focuspage)) {
			getView().setEnable(true, "next");
			getView().setVisible(true, "recalc");
			
			String startdate = getPageCache().get("skssqq");
			String enddate = getPageCache().get("skssqz");
			
			DynamicObject dynamicObject = getStatusService().queryOne(orgId, startdate, enddate);
			if (dynamicObject == null) {
				DynamicObject statusDynamicObject = new DynamicObject(
						EntityMetadataCache.getDataEntityType(getStatusService().getStatusEntity()));
				// The org id is taken from the cache rather than from the orgId parameter.
				statusDynamicObject.set("orgid", getPageCache().get("orgid"));
				statusDynamicObject.set("status", "0");
				statusDynamicObject.set("startdate", DateUtils.stringToDate(startdate));
				statusDynamicObject.set("enddate", DateUtils.stringToDate(enddate));
				statusDynamicObject.set(DECLARETYPE, getModel().getValue(DECLARETYPE));
				SaveServiceHelper.save(new DynamicObject[] { statusDynamicObject });
				buildDraftData();
			}
		}
	}
	
	@Override
	public void setButtonStyle(String focuspage) {
		super.setButtonStyle(focuspage);
		// The surtax control is visible only on step "2".
		if ("2".equals(focuspage)) {
			this.getView().setVisible(true, FJSF_KEY);
		} else {
			this.getView().setVisible(false, FJSF_KEY);
		}
	}
	
	public boolean checkBeforeNextStep(String orgId, String startdate, String enddate, String status, String currentPage) {
		logger.info("checkBeforeNextStep()。参数orgId："+orgId+",status："+status+",focusPage:"+currentPage);
		if (validType(getModel().getValue(DECLARETYPE))) {
			// Leaving step "1" with status "1" generates the report data for the current type and
			// period first. An invalid type blocks the step.
			if ("1".equals(currentPage) && "1".equals(status)) {
				DeclareUtil.createSbbData(getTemplateType(), getPageCache().get("orgid"),
						getPageCache().get("skssqq"), getPageCache().get("skssqz"));
			}
			return true;
		}
		return false;
	}
	
	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
		((XFSStatusService) getStatusService()).setDeclaretype(getTemplateType());
		super.confirmCallBack(e);
	}

	@Override
	public void click(EventObject evt) {
		((XFSStatusService) getStatusService()).setDeclaretype(getTemplateType());
		super.click(evt);
	}
	/**
	 * 时间周期保存自动初始化一下引擎数据
	 */
	private void buildDraftData() {
		String billStatus = getPageCache().get("cache_billstatus");
		// 引擎仅在申报状态为A-暂存或为空时才进行初始化
		if ("A".equals(billStatus) || StringUtils.isBlank(billStatus)) {
			String orgId = getPageCache().get("orgid");
			String startdate = getPageCache().get("skssqq");
			String enddate = getPageCache().get("skssqz");
			// 拼装引擎执行传参
			EngineModel engineModel = new EngineModel(orgId, startdate, enddate);
			engineModel.addCustom(DECLARETYPE, getModel().getValue(DECLARETYPE));
			// The account computation, engine run, status change to "1" and parent step reset all
			// run in a new transaction. Any throwable, including a non-numeric org id rejected by
			// Long.valueOf, marks it for rollback and is rethrown wrapped in a RuntimeException,
			// so the status is not updated.
			try (TXHandle h = TX.requiresNew()) {
				try {
					CigaretProducerAccountComputer accountComputer = new CigaretProducerAccountComputer();
					accountComputer.compute(DateUtils.stringToDate(startdate), DateUtils.stringToDate(enddate), Lists.newArrayList(Long.valueOf(orgId)));
					EngineUtils.execute(RequestContext.getOrCreate(), engineModel);
					// 生成草稿更新申报状态
					getStatusService().updateStatus(orgId, startdate, enddate, "1");
					DeclareStepsUtils.resetParentSteps(TaxStepsConstant.getTcct().size(), "1", "1", getView());
				} catch (Throwable t) {
					h.markRollback();
					throw new RuntimeException(t);
				}

			}
		}
	}

}
