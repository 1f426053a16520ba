/*
 * Runs the consumption tax declaration form. On creation it takes the org and tax period either
 * from link parameters or from the user's permitted orgs, checks the org, and filters the tax
 * card's consumption tax items down to those valid in the period. It then fills the declare type
 * dropdown with at most two supported types, creates report data and hands off to the base class.
 * The page cache keys "orgid", "skssqq", "skssqz" and the declare type are shared by most methods,
 * and the declare type is kept in step across the model, the page cache and the show parameters.
 * Changing the type reloads data, and client callbacks recompute five summary amounts from fixed
 * report rows.
 */
package kd.taxc.tcct.formplugin.declare;

import java.math.BigDecimal;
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
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.constant.TaxAppEnum;
import kd.taxc.bdtaxr.common.db.table.tctb.YbnsrService;
import kd.taxc.bdtaxr.common.taxdeclare.AbstractDeclareReportPlugin;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgCheckUtil;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.common.util.tree.TreeUtils;
import kd.taxc.tcct.formplugin.constant.TcctConstants;
import kd.taxc.tcct.formplugin.utils.DeclareUtil;

/**
 * @description: 消费税申报界面
 */
public class NewTcctDeclarationPlugin extends AbstractDeclareReportPlugin {
	/**
	 * 选择附加税费
	 */
	private static final String FJSF_KEY = "tofjsf";
	/**
	 * 自动计税
	 */
	private static final String ZDJS_KEY = "autotax";
	/**
	 * 刷新
	 */
	private static final String REFRESH = "refresh";
	/**
	 * Form opened in a new main tab by the surcharge button, with the current org and period
	 * passed as custom parameters.
	 */
	private static final String FJSF_DECLARE_PAGE = "tcvat_declare_edit";
	public static final String DECLARETYPE = "declaretype";

	@Override
	public void afterCreateNewData(EventObject e) {
		// Editing buttons start hidden; init then shows submit and edit again unless the cached
		// bill status rules them out.
		getView().setVisible(Boolean.FALSE, "edit", "submit", "save", "cancel");

		// Init runs first so a declare type already in the page cache or the show parameters is
		// restored into the model before the org and period load.
		init();
		// 通过链接跳转打开
		Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
		// Only when all three link parameters are present is the form treated as opened from a
		// link; otherwise the menu path picks the default org and computes the period.
		if (customParams.get("orgid") != null
				&& customParams.get("skssqq") != null
				&& customParams.get("skssqz") != null) {
			loadFromHyperLinkClick(customParams);
		} else {
			// 从主菜单打开
			loadFromMenuClick();
		}

		Object org=this.getModel().getValue("org");

		if(org!=null){
			String orgid=((DynamicObject)org).getString("id");

			String appid=this.getView().getFormShowParameter().getAppId();

			// When the check returns true, the org is cleared from both the model and the cache
			// and nothing is loaded.
			if(OrgCheckUtil.check(this.getView(), orgid, appid, TaxAppEnum.getEnumInstanceByAppid(appid).getCategoryCode())) {
				this.getModel().setValue("org",null);
				this.getPageCache().put("orgid",null);
				return;
			}
		}


		// Uses the period dates just set by either load path; an empty result stops here before
		// the dropdown is touched.
		List<DynamicObject> validTaxItem = getValidTaxItem((Date) getModel().getValue("skssqq"), (Date) getModel().getValue("skssqz"));
		if (CollectionUtils.isEmpty(validTaxItem)) {
			getView().showErrorNotification(ResManager.loadKDString("税种卡片没有可用税目，请前往税种卡片进行配置！", "NewTcctDeclarationPlugin_2", "taxc-tcct-formplugin", new Object[0]));
			return;
		}
		// 设置申报类别下拉框&默认选择
		setDeclareTypeRange(validTaxItem);
		// Report data is created only for the two supported types, and before the base class
		// builds the view.
		if (validType(getDeclareType())) {
			DeclareUtil.createSbbData(this.getTemplateType(), this.getPageCache().get("orgid"), this.getPageCache().get("skssqq"), this.getPageCache().get("skssqz"));
			super.afterCreateNewData(e);
		}
	}

	/**
	 * Accepts only "xfs" and "xfsjypf". A blank or any other value shows a tip and returns false,
	 * so callers skip creating or loading report data.
	 */
	private boolean validType(Object type) {
		if (StringUtils.isBlank(type)) {
			getView().showTipNotification(ResManager.loadKDString("请选择申报类别！", "NewTcctDeclarationPlugin_3", "taxc-tcct-formplugin", new Object[0]));
			return false;
		} else if (!"xfs".equals(type) && !"xfsjypf".equals(type)) {
			getView().showTipNotification(ResManager.loadKDString("该税目的申报功能尚待开发，敬请期待", "NewTcctDeclarationPlugin_4", "taxc-tcct-formplugin", new Object[0]));
			return false;
		} else {
			return true;
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
		String callBackId = e.getCallBackId();
		// Data is regenerated only when the user confirmed the recalc prompt and the dates pass
		// validation; the base handler still runs for every callback.
		if ("recalc".equals(callBackId) && e.getResult() == MessageBoxResult.Yes) {
			if (!isValidDates((Date) getModel().getValue("skssqq"), (Date) getModel().getValue("skssqz"))) {
				return;
			}
			// 创建申报表数据
			DeclareUtil.createSbbData(this.getTemplateType(), this.getPageCache().get("orgid"), this.getPageCache().get("skssqq"), this.getPageCache().get("skssqz"));
		}

		super.confirmCallBack(e);
	}

	/**
	 * Dates are cached as the original link strings and stored in the model as parsed Dates, so
	 * later cache readers see the link's format. The casts assume every parameter arrives as a
	 * String.
	 */
	protected void loadFromHyperLinkClick(Map<String, Object> customParams) {
		String orgid = (String) customParams.get("orgid");
		getModel().setValue("org",orgid);
		getPageCache().put("orgid", orgid);
		String skssqqstr = (String) customParams.get("skssqq");
		Date skssqq = DateUtils.stringToDate(skssqqstr);
		getModel().setValue("skssqq", skssqq);
		getPageCache().put("skssqq",skssqqstr);
		String skssqzstr = (String)customParams.get("skssqz");
		Date skssqz =  DateUtils.stringToDate(skssqzstr);
		getModel().setValue("skssqz",skssqz);
		getPageCache().put("skssqz",skssqzstr);
		Object declareType = customParams.get(DECLARETYPE);
		getModel().setValue(DECLARETYPE,declareType);
		getPageCache().put(DECLARETYPE,(String)declareType);
		getView().getFormShowParameter().setCustomParam(DECLARETYPE, declareType);
	}

	/**
	 * 从菜单打开界面，默认选择组织和申报期起组织
	 */
	private void loadFromMenuClick() {

		// 查询权限内组织
		String appId = getView().getFormShowParameter().getAppId();


		// Only nodes the user may use for the consumption tax type "xfs" are candidates.
		List<TreeNode> nodeList = OrgUtils.getAllPermNodes(appId,getView().getEntityId(), "xfs");
		// Defaults to the request context's org, then to the parent view's org. Any exception from
		// the parent lookup, such as a missing parent or a null org, is swallowed and the earlier
		// value stays.
		String currOrgId = String.valueOf(RequestContext.get().getOrgId());
		DynamicObject org;
		try {
			org = (DynamicObject) getView().getParentView().getModel().getValue("org");
			currOrgId = org.getString("id");
		}catch (Exception e){
		}

		TreeNode defaultOrg = null;
		for (TreeNode node:nodeList) {
			if(currOrgId.equals(node.getId())){
				defaultOrg = node;
				break;
			}
		}
		// If the preferred org is not among the permitted nodes, the first root found by TreeUtils
		// is used, and "0" if there is none.
		if (!nodeList.isEmpty()) {
			if(defaultOrg == null) {
				List<TreeNode> roots = TreeUtils.findRoot(nodeList);
				defaultOrg = CollectionUtils.isEmpty(roots)?null:roots.get(0);
			}
			String orgId = (defaultOrg!=null) ?defaultOrg.getId():"0";
			//默认选中当前组织或首个根组织，并计算申报期
			getModel().setValue("org", orgId);
			this.getPageCache().put("orgid",orgId);
			initStartAndEndDate(true);
		} else {
			getView().showErrorNotification(ResManager.loadKDString("当前没有可用的税务组织，请前往基础资料进行配置或联系管理员！", "NewTcctDeclarationPlugin_5", "taxc-tcct-formplugin", new Object[0]));
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// Only declare type changes are handled here; every other field goes to the base class.
		if (e.getProperty().getName().equals(DECLARETYPE)) {
			String orgId = this.getPageCache().get("orgid");
			if (StringUtils.isBlank(orgId)) {
				getView().showErrorNotification(ResManager.loadKDString("请先选择组织", "NewTcctDeclarationPlugin_6", "taxc-tcct-formplugin", new Object[0]));
				return;
			}
			ChangeData[] changeData = e.getChangeSet();
			// A cleared value does nothing, so the previous type stays in the cache and show
			// parameters.
			Object newValue = changeData[0].getNewValue();
			if (newValue == null) {
				return;
			}
			this.getPageCache().put(DECLARETYPE, (String)newValue);
			getView().getFormShowParameter().setCustomParam(DECLARETYPE, newValue);
			// A true result from the org check stops the reload.
			if (OrgCheckUtil.check(getView(), orgId, getView().getFormShowParameter().getAppId(),"xfs")) {
				return;
			}

			if (isValidDates((Date) getModel().getValue("skssqq"), (Date) getModel().getValue("skssqz"))) {
				this.loadData((Date) getModel().getValue("skssqq"), (Date) getModel().getValue("skssqz"));
			}
		} else {
			super.propertyChanged(e);
		}
	}

	@Override
	public void loadData(Date startDate, Date endDate) {
		// Filters by the model's dates rather than the parameters, which go on to the base load.
		// The dropdown is rebuilt on every load so it matches the new period, and any open child
		// report page is closed when no item is valid.
		List<DynamicObject> validTaxItem = getValidTaxItem((Date) getModel().getValue("skssqq"), (Date) getModel().getValue("skssqz"));
		// 设置下拉框&默认选择
		setDeclareTypeRange(validTaxItem);
		String pageId = this.getPageCache().get("declarepageid");
		IFormView childView = getView().getView(pageId);
		if (CollectionUtils.isEmpty(validTaxItem)) {
			if (childView != null) {
				childView.close();
			}
			getView().showErrorNotification(ResManager.loadKDString("税种卡片没有可用税目，请前往税种卡片进行配置！", "NewTcctDeclarationPlugin_2", "taxc-tcct-formplugin", new Object[0]));
			return;
		}
		if (validType(getModel().getValue(DECLARETYPE))) {
			super.loadData(startDate, endDate);
		}
	}

	/**
	 * 获取申报界面日期可选类型
	 *
	 * @return
	 */
	protected String[] getTaxLimits() {
		// The first "xfs" entry's deadline decides: "aysb" allows monthly only and "ajsb"
		// quarterly only. A missing card, a missing entry or any other value allows both.
		String orgId = this.getPageCache().get("orgid") != null ? this.getPageCache().get("orgid") : "0";
		DynamicObject taxCard = DeclareUtil.getTaxCard(orgId);
		if (taxCard != null) {
			DynamicObjectCollection categoryentryentity = taxCard.getDynamicObjectCollection("categoryentryentity");
			List<DynamicObject> taxtypes = categoryentryentity.stream().filter(s -> "xfs".equals(s.getString("taxtype"))).collect(Collectors.toList());
			if (!CollectionUtils.isEmpty(taxtypes)) {
				String deadline = taxtypes.get(0).getString("deadline");
				if ("aysb".equals(deadline)) {
					return new String[]{"month"};
				} else if ("ajsb".equals(deadline)) {
					return new String[]{"season"};
				}
			}
		}
		return new String[]{"month", "season"};
	}

	public void init() {
		// Submit and edit show only when the cached bill status is blank or "A". The
		// getDeclareType call is kept for its side effect of syncing the type.
		if (!"A".equals(getPageCache().get("cache_billstatus"))
				&& !StringUtils.isBlank(getPageCache().get("cache_billstatus"))) {
			getView().setVisible(Boolean.FALSE, "submit", "edit");
		} else {
			getView().setVisible(Boolean.TRUE, "submit", "edit");
		}
		getDeclareType();
	}

	public String getTaxType() {
		return null;
	}

	/**
	 * When the model holds no type this yields the string "null", which is then passed to
	 * DeclareUtil.createSbbData.
	 */
	public String getTemplateType() {
		return String.valueOf(getModel().getValue(DECLARETYPE));
	}

	/**
	 * Every client callback recomputes the summary fields, whatever the data map and sheet id
	 * hold.
	 */
	public void clientCallBackMethod(Map<String, String> dataMap, String sheetid) {
		this.calStaticData();
	}

	/**
	 * 初始化控件值&申报期类型
	 *
	 * @param model
	 * @param pageCache
	 * @param orgId
	 * @param customParams
	 */
	public void initPeriod(IDataModel model, IPageCache pageCache, String orgId, Map<String, Object> customParams) {
		// 默认计算最近年季度
		this.initStartAndEndDate(true);
		// Syncs the declare type from the cache or show parameters after the period is computed.
		getDeclareType();
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		String key = evt.getItemKey();
		// Every toolbar action needs an org in the page cache.
		String orgId = this.getPageCache().get("orgid");
		if (StringUtils.isBlank(orgId)) {
			getView().showErrorNotification(ResManager.loadKDString("请先选择组织", "NewTcctDeclarationPlugin_6", "taxc-tcct-formplugin", new Object[0]));
			return;
		}
		switch (key) {
			case FJSF_KEY: {
				Map<String, Object> customParams = new HashMap<>();
				customParams.put(REFRESH, Boolean.TRUE);
				customParams.put("type", "fjsf");
				customParams.put("orgid", this.getPageCache().get("orgid"));
				customParams.put("skssqq", this.getPageCache().get("skssqq"));
				customParams.put("skssqz", this.getPageCache().get("skssqz"));
				FormShowParameter param = new FormShowParameter();
				param.setFormId(FJSF_DECLARE_PAGE);
				param.setCustomParams(customParams);
				param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				getView().showForm(param);
				break;
			}
			case "edit": {
				// Submit and auto tax stay hidden while editing; cancel brings auto tax and recalc
				// back.
				getView().setVisible(Boolean.FALSE, "submit");
				getView().setVisible(Boolean.FALSE, ZDJS_KEY);
				operationSbb("edit");
				break;
			}
			case "cancel": {
				getView().setVisible(Boolean.TRUE, "recalc");
				getView().setVisible(Boolean.TRUE, ZDJS_KEY);
				super.itemClick(evt);
				break;
			}
			case REFRESH:{
				getView().invokeOperation(REFRESH);
				break;
			}
			default: {
				super.itemClick(evt);
				break;
			}
		}
	}

	/**
	 * Rows without a start date are dropped. A row is out of period if it starts after the period
	 * end, or if it starts before the period start and also has an end date before it. For
	 * example, a row starting before the period with no end date is kept, while one that also
	 * ended before the period start is dropped.
	 */
	private List<DynamicObject> getValidTaxItem(Date startDate, Date endDate) {
		String orgId = this.getPageCache().get("orgid") != null ? this.getPageCache().get("orgid") : "0";
		DynamicObject taxCard = DeclareUtil.getTaxCard(orgId);
		if (taxCard != null) {
			DynamicObjectCollection xfsentity = taxCard.getDynamicObjectCollection("xfsentity");
			return xfsentity.stream().filter(a -> {
				if (a.get("xfsstartdate") == null) {
					return false;
				}
				Date effectivedate = a.getDate("xfsstartdate");
				Date expirydate = a.getDate("xfsenddate");
				boolean outOfPeriod = ((effectivedate.before(startDate)) &&
						(expirydate != null && expirydate.before(startDate)))
						|| (effectivedate.after(endDate));
				return !outOfPeriod;
			}).collect(Collectors.toList());
		}
		return new ArrayList<>(0);
	}

	private void setDeclareTypeRange(List<DynamicObject> validTaxItem) {
		// A flag is set when an item's tax item number is in the list for its kind and at least
		// one of its tax points is in that kind's list. Production ("xfs") is listed before
		// wholesale ("xfsjypf").
		boolean jypf = false;
		boolean jysc = false;
		for (DynamicObject dynamicObject : validTaxItem) {
			String tnumber = dynamicObject.getString("xfstaxitemrate.number");
			DynamicObjectCollection taxpoint = dynamicObject.getDynamicObjectCollection("taxpoint");
			if (TcctConstants.getTaxItemSCList().contains(tnumber) && taxpoint.size() > 0) {
				for (DynamicObject object : taxpoint) {
					if (TcctConstants.getZshjSCList().contains(object.getString("fbasedataid.number"))) {
						jysc = true;
						break;
					}
				}

			}
			if (TcctConstants.getTaxItemPFList().contains(tnumber) && taxpoint.size() > 0) {
				for (DynamicObject object : taxpoint) {
					if (TcctConstants.getZshjPFList().contains(object.getString("fbasedataid.number"))) {
						jypf = true;
						break;
					}
				}

			}
		}
		List<ComboItem> items = new ArrayList<>();
		if (jysc) {
			items.add(new ComboItem(new LocaleString(ResManager.loadKDString("烟类消费税", "NewTcctDeclarationPlugin_0", "taxc-tcct-formplugin", new Object[0])), "xfs"));
		}
		if (jypf) {
			items.add(new ComboItem(new LocaleString(ResManager.loadKDString("卷烟批发消费税", "NewTcctDeclarationPlugin_1", "taxc-tcct-formplugin", new Object[0])), "xfsjypf"));
		}
		ComboEdit comboEdit = this.getControl(DECLARETYPE);
		comboEdit.setComboItems(items);
		// The first option is picked only when no type is chosen yet. An existing type is kept
		// even if it is not among the new options, and an empty option list clears the type.
		if (items.size() > 0 && StringUtil.isBlank(getDeclareType())) {
			this.getModel().setValue(DECLARETYPE, null);
			this.getModel().setValue(DECLARETYPE, items.get(0).getValue());
		} else if (items.size() == 0) {
			getModel().setValue(DECLARETYPE, null);
		}
		this.getView().updateView();
	}

	private void calStaticData() {
		String orgid = this.getPageCache().get("orgid");
		// Month 0 is passed straight through to the lookup of the current report id.
		String currentSbbid = this.getCurrentSbbid(orgid, 0);
		// Each summary field comes from a fixed row of the report entity for the current type and
		// falls back to zero when the row or value is missing.
		this.getModel().setValue("bqybse", this.getBqybtse(currentSbbid));
		this.getModel().setValue("bqynse", this.getBqynse(currentSbbid));
		this.getModel().setValue("bqzykcse", this.getBqzykcse(currentSbbid));
		this.getModel().setValue("bqsjjmse", this.getBqsjjmse(currentSbbid));
		this.getModel().setValue("bqyyjse", this.getBqyyjse(currentSbbid));
	}

	/**
	 * For "xfs" this reads "ynse" from row 12 of tcct_xfs_ylysxfp; for "xfsjypf", row 6 of
	 * tcct_xfs_jypfhjxfs; any other type gives zero.
	 */
	private BigDecimal getBqybtse(String sbbid) {
		String declareType = (String) getModel().getValue(DECLARETYPE);
		BigDecimal bqybtse = BigDecimal.ZERO;
		if("xfs".equals(declareType)){
			BigDecimal je = this.getJe(sbbid, "tcct_xfs_ylysxfp", "ynse", "12");
			bqybtse = je == null ? bqybtse : je;
		}else if("xfsjypf".equals(declareType)) {
			BigDecimal je = this.getJe(sbbid, "tcct_xfs_jypfhjxfs", "ynse", "6");
			bqybtse = je == null ? bqybtse : je;
		}
		return bqybtse;
	}

	/**
	 * Rows 5 and 2 of the same two entities.
	 */
	private BigDecimal getBqynse(String sbbid) {
		String declareType = (String) getModel().getValue(DECLARETYPE);
		BigDecimal bqynse = BigDecimal.ZERO;
		if("xfs".equals(declareType)){
			BigDecimal je = this.getJe(sbbid, "tcct_xfs_ylysxfp", "ynse", "5");
			bqynse = je == null ? bqynse : je;
		}else if("xfsjypf".equals(declareType)) {
			BigDecimal je = this.getJe(sbbid, "tcct_xfs_jypfhjxfs", "ynse", "2");
			bqynse = je == null ? bqynse : je;
		}
		return bqynse;

	}

	/**
	 * Only "xfs" has this amount, from row 7; wholesale always gives zero. The next method works
	 * the same way with row 8.
	 */
	private BigDecimal getBqzykcse(String sbbid) {
		String declareType = (String) getModel().getValue(DECLARETYPE);
		BigDecimal bqzykcse = BigDecimal.ZERO;
		if("xfs".equals(declareType)){
			BigDecimal je = this.getJe(sbbid, "tcct_xfs_ylysxfp", "ynse", "7");
			bqzykcse = je == null ? bqzykcse : je;
		}
		return bqzykcse;
	}

	private BigDecimal getBqsjjmse(String sbbid) {
		String declareType = (String) getModel().getValue(DECLARETYPE);
		BigDecimal bqsjjmse = BigDecimal.ZERO;
		if("xfs".equals(declareType)){
			BigDecimal je = this.getJe(sbbid, "tcct_xfs_ylysxfp", "ynse", "8");
			bqsjjmse = je == null ? bqsjjmse : je;
		}
		return bqsjjmse;
	}

	/**
	 * Rows 11 and 5 respectively.
	 */
	private BigDecimal getBqyyjse(String sbbid) {
		String declareType = (String) getModel().getValue(DECLARETYPE);
		BigDecimal bqyyjse = BigDecimal.ZERO;
		if("xfs".equals(declareType)){
			BigDecimal je = this.getJe(sbbid, "tcct_xfs_ylysxfp", "ynse", "11");
			bqyyjse = je == null ? bqyyjse : je;
		}else if("xfsjypf".equals(declareType)) {
			BigDecimal je = this.getJe(sbbid, "tcct_xfs_jypfhjxfs", "ynse", "5");
			bqyyjse = je == null ? bqyyjse : je;
		}
		return bqyyjse;
	}


	/**
	 * Looks up one row by report id and "ewblxh" row number and returns null when no row matches
	 * or the field is null; every caller turns that into zero.
	 */
	private BigDecimal getJe(String sbbid, String entityName, String jeField, String row) {
		QFilter sbbidFilter = new QFilter("sbbid", "=", sbbid);
		QFilter rowFilter = new QFilter("ewblxh", "=", row);
		DynamicObject reportRow = QueryServiceHelper.queryOne(entityName, jeField,
				new QFilter[]{rowFilter, sbbidFilter});
		if (reportRow != null && reportRow.get(jeField) != null) {
			return reportRow.getBigDecimal(jeField);
		}
		return null;
	}

	/**
	 * Also writes the resolved type back to the cache before querying by org, cached period
	 * strings, type and month.
	 */
	private String getCurrentSbbid(String orgid, int month) {
		String startdate = this.getPageCache().get("skssqq");
		String enddate = this.getPageCache().get("skssqz");
		String declareType = this.getDeclareType();
		this.getPageCache().put(DECLARETYPE, declareType);
		return YbnsrService.queryYbnsrPre(orgid, declareType, startdate, enddate, month);
	}

	/**
	 * Falls back in order through the model, the page cache, the "declaretype" show parameter and
	 * the "type" show parameter. Whatever is found is written back to all three places, and the
	 * last branch writes it even when it is null.
	 */
	private String getDeclareType() {
		String declareType = (String) getModel().getValue(DECLARETYPE);
		if (StringUtils.isBlank(declareType)) {
			declareType = getPageCache().get(DECLARETYPE);
			if (StringUtils.isNotBlank(declareType)) {
				getModel().setValue(DECLARETYPE, declareType);
				getPageCache().put(DECLARETYPE, declareType);
				getView().getFormShowParameter().setCustomParam(DECLARETYPE, declareType);
			} else {
				declareType = (String) getView().getFormShowParameter().getCustomParam(DECLARETYPE);
				if (StringUtils.isNotBlank(declareType)) {
					getModel().setValue(DECLARETYPE, declareType);
					getPageCache().put(DECLARETYPE, declareType);
					getView().getFormShowParameter().setCustomParam(DECLARETYPE, declareType);
				} else {
					declareType = (String) getView().getFormShowParameter().getCustomParam("type");
					getModel().setValue(DECLARETYPE, declareType);
					getPageCache().put(DECLARETYPE, declareType);
					getView().getFormShowParameter().setCustomParam(DECLARETYPE, declareType);
				}
			}
		}
		return declareType;
	}
}
