/*
 * Drives the edit form of a tax rule bill whose data rows are stored in one main grid
 * (entryentity) but edited in up to five category panels, each holding an entryentity grid with
 * its own suffix. Which panels show, and with which titles, follows from the rule type and the
 * chosen tax item's taxable type through TcctRuleDefaultEnum.getEntrys. After a saved bill is
 * bound, and again after each save, splitEntryData moves main-grid rows into the panels by
 * itemtype and empties the main grid. Before a save, collectData validates the panels and copies
 * their non-blank rows back into the main grid. Changing org, type or tax item asks for
 * confirmation, and a page-cache flag keeps a value restored after Cancel from prompting again.
 */
package kd.taxc.tcct.formplugin.rule;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgCheckUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

public class TcctRuleDefaultPlugin extends AbstractBillPlugIn  implements BeforeF7SelectListener {
    /**
     * Custom-param keys that carry the type and org from one opening of the form to the next;
     * afterDoOperation writes them and afterCreateNewData reads them.
     */
    public static final String TRANSFER_TYPE = "transfer_type";
    public  static final String TYPE = "type";
    public final static String ORG = "org";
    public final static String TRANSFER_ORG = "transfer_org";
    /**
     * App id passed to the org check when the form was opened without one.
     */
    public final static String APPID = "tcct";
    public final static String ORG_ID = "org.id";
    //所有的分录面板
    protected final static String[] ALLENTRY_PANEL = {
            "advconap","advconap1","advconap2","advconap3","advconap4"
    };
    /**
     * A panel key is this prefix plus a RuleEntry metadata suffix, and a grid key is ENTRYENTITY
     * plus the same suffix, so both must exist in the form metadata and in ALLENTRY_PANEL.
     */
    public final static String ADVCONAP = "advconap";
    /**
     * Rule type given to a new bill when no type is passed in.
     */
    public final static String SALE_RULE = "INCOME";
    public final static String ENTRYENTITY = "entryentity";
    public final static String ITEMTYPE = "itemtype";
    public final static String TAXITEM = "taxitem";
    public final static String TAXABLETYPE = "taxabletype";
    public final static String TAXPOINT = "taxpoint";
    public final static String ID = "id";
    //是否更改过页面的标记
    public final static String CACHE_CHANGE_FLAGE = "cache_change_flag";
    //页面标志符
    public static final String FALSE = "false";
    public static final String TRUE = "true";
    public static final String SEQ = "seq";

    /**
     * Fields a non-blank panel row must fill, read with the panel suffix appended; a row with none
     * of them filled counts as blank and is skipped by validation and merging.
     */
    private static String[] FIELDS_NONULL = {
            "bizname", "table", "amountfield"
    };

    public static final String SPACE_STRING = " ";

    /**
     * Display names for the FIELDS_NONULL keys, used in the missing-field message of checkField.
     */
    protected final static Map<String, String> filedToName = new LinkedHashMap<>(4);
    static {
        filedToName.put("bizname",
                ResManager.loadKDString("业务名称",
                        "TcctRuleDefaultPlugin_6",
                        "taxc-tcct-formplugin",
                        new Object[0]
                )
        );
        filedToName.put("table",
                ResManager.loadKDString("数据源",
                        "TcctRuleDefaultPlugin_7",
                        "taxc-tcct-formplugin",
                        new Object[0]
                )
        );
        filedToName.put("amountfield",
                ResManager.loadKDString("金额字段",
                        "TcctRuleDefaultPlugin_8",
                        "taxc-tcct-formplugin",
                        new Object[0]
                )
        );
    }
    /**
     * Registers this plugin as the F7 listener of the tax point field so that beforeF7Select can
     * narrow its list.
     */
    public void initialize() {
        BasedataEdit taxPointEdit = this.getControl(TAXPOINT);
        taxPointEdit.addBeforeF7SelectListener(this);
    }

    /**
     * Seeds a new bill: the org comes from the TRANSFER_ORG param when present, and the type from
     * TRANSFER_TYPE, falling back to SALE_RULE when that param is absent or empty.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        if (formShowParameter.getCustomParam(TRANSFER_ORG)!=null){
            // The param may hold a number or a string; toString followed by Long.valueOf accepts
            // either form of the id.
            this.getModel().setValue(ORG,Long.valueOf(formShowParameter.getCustomParam(TRANSFER_ORG).toString()));
        }
        Object type = formShowParameter.getCustomParam(TRANSFER_TYPE);
        String typeStr = (type == null ? "" : type.toString());
        if (StringUtil.isNotEmpty(typeStr)){
            this.getModel().setValue(TYPE,typeStr);
        }else{
            this.getModel().setValue(TYPE,SALE_RULE);  // 默认销售的分录面板
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // Lays out the panels from the type and tax item already in the model; only a stored bill
        // (non-zero id) has main-grid rows to split into them.
        controlRulEntityShow(null,null);
        //处理小面板数据
        Object id = this.getModel().getValue(ID);
        if (id!=null && (Long)id!=0L){
            splitEntryData();
        }

    }

    /**
     * For the tax point F7, limits the list to the tax points held in the chosen tax item's
     * multi-value taxpoint collection, and preselects the first of them while the bill has no tax
     * point yet. Nothing is filtered when no tax item is chosen or when it lists no tax points.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent){
        if (beforeF7SelectEvent.getProperty().getName().equals(TAXPOINT)){
            Object taxItem = this.getModel().getValue(TAXITEM);
            if (taxItem != null){
                DynamicObjectCollection dynamicObjectCollection = ((DynamicObject) taxItem).getDynamicObjectCollection(TAXPOINT);
                // Collects the referenced ids from the collection rows so they can feed the "in"
                // filter below.
                List<Long> idList = dynamicObjectCollection.stream().map(item -> item.getLong("fbasedataid_id")).collect(Collectors.toList());
                if (idList.size()>0){
                    QFilter idFilter = new QFilter(ID, "in", idList);
                    ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                    /*  使用筛选条件设置筛选过滤列表 */
                    formShowParameter.getListFilterParameter().setFilter(idFilter);
                    /* 使用已选择设置(选行) */
                    if (this.getModel().getValue(TAXPOINT)==null || ((DynamicObjectCollection)this.getModel().getValue(TAXPOINT)).size()==0){
                        ListSelectedRowCollection listSelectedRowCollection = new ListSelectedRowCollection();
                        ListSelectedRow row = new ListSelectedRow();
                        row.setPrimaryKeyValue(idList.get(0));
                        listSelectedRowCollection.add(row);
                        formShowParameter.setListSelectedRowCollection(listSelectedRowCollection);
                    }
                }

            }
        }
    }

    /**
     * Prompts before an org, type or tax item change takes effect. It hands showConfirmTips the
     * old value as a string, an id for org and tax item and the code for type, so that
     * confirmCallBack can restore it. Only the first ChangeData is read.
     */
    @Override
    public void beforePropertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        Object oldValue = changeSet[0].getOldValue();
        if (name.equals(ORG) || name.equals(TYPE) || name.equals(TAXITEM)) {
            //标志着重置改变的field
            if(FALSE.equals(this.getPageCache().get(CACHE_CHANGE_FLAGE))) {
                // A FALSE flag is consumed here and reset to TRUE, so this one restore passes
                // without a prompt and the next user change prompts again.
                this.getPageCache().put(CACHE_CHANGE_FLAGE, TRUE);
                return;
            }
            // A first choice, with no value before it, has no data to lose and goes through
            // without a prompt.
            if (oldValue != null) {
                if (name.equals(ORG)){
                    DynamicObject value = (DynamicObject)oldValue;
                    showConfirmTips(ORG,
                            ResManager.loadKDString(
                                    "组织切换，将清除单据信息，是否确认切换？",
                                    "TcctRuleDefaultPlugin_0",
                                    "taxc-tcct-formplugin",
                                    new Object[0]
                            ),
                            value.getString(ID)
                    );
                }else if (name.equals(TYPE)){
                    showConfirmTips(TYPE,
                            ResManager.loadKDString(
                                    "规则分类切换，将清除单据信息，是否确认切换？",
                                    "TcctRuleDefaultPlugin_1",
                                    "taxc-tcct-formplugin",
                                    new Object[0]
                            ),
                            String.valueOf(oldValue)
                    );
                }else if (name.equals(TAXITEM)){
                    DynamicObject value = (DynamicObject)oldValue;
                    showConfirmTips(TAXITEM,
                            ResManager.loadKDString(
                                    "税目切换，将清除单据信息，是否确认切换？",
                                    "TcctRuleDefaultPlugin_2",
                                    "taxc-tcct-formplugin",
                                    new Object[0]
                            ),
                            value.getString(ID)
                    );
                }
            }
        }

    }

    /**
     * Reacts only to a first choice (old value null): picking a tax item lays out its panels at
     * once, and an org that fails checkOrg is cleared again.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e){
        String name = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        Object oldValue = changeSet[0].getOldValue();
        Object newValue = changeSet[0].getNewValue();
        //新建时
        if (oldValue==null){
            // 编辑税目情况如下
            if (name.equals(TAXITEM)){
                DynamicObject dynamicObject = (DynamicObject) newValue;
                if (newValue instanceof DynamicObject){
                    // The new item's taxable type is passed in directly, and the type is read from
                    // the model.
                    controlRulEntityShow(dynamicObject.getString(TAXABLETYPE),null);
                    this.getView().updateView();
                }
            } else if (name.equals(ORG)) {
                if (!checkOrg()) {
                    // Without this flag, clearing the org would itself prompt, because the org
                    // being cleared is the old value of that change.
                    this.getPageCache().put(CACHE_CHANGE_FLAGE, FALSE);
                    this.getModel().setValue(ORG, null);
                }
            }
        }
    }

    /**
     * 组织校验
     * @return 失败返回false
     */
    private boolean checkOrg(){
        // With no org chosen the check passes. Otherwise the app id falls back to APPID and the
        // result is the negation of OrgCheckUtil.withoutLicenseCheck for the org's id.
        String appid = this.getView().getFormShowParameter().getAppId();
        DynamicObject dynamicObject =(DynamicObject)this.getModel().getValue(ORG);
        if(dynamicObject!=null){
            appid = (appid==null ?APPID:appid);
            return !OrgCheckUtil.withoutLicenseCheck(this.getView(),dynamicObject.getString(ID), appid,"xfs");
        }
        return true;
    }

    /**
     * Clears the panel grids valid for the current type and tax item, plus tax point and deduction
     * type. It runs after a confirmed switch, when the model already holds the new value.
     */
    private void deleteData(){
        List<TcctRuleDefaultInfo.RuleEntry> entrys = getEntrys();
        for (TcctRuleDefaultInfo.RuleEntry entry : entrys) {
            this.getModel().deleteEntryData(ENTRYENTITY + entry.getMetadataSuffx());
        }
        this.getModel().setValue(TAXPOINT,null);
        this.getModel().setValue("deductiontype",null);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event){

        // The callback id names the field that changed, and the custom value holds its old value
        // as stored by beforePropertyChanged.
        String customValue = event.getCustomVaule();
        String callBackId = event.getCallBackId();
        boolean needConfirm = ORG.equals(callBackId) || TYPE.equals(callBackId) || TAXITEM.equals(callBackId);
        if (event.getResult() == MessageBoxResult.Yes){
            if(needConfirm){
                // On Yes for an org switch, an org that fails checkOrg is replaced by the old one,
                // with the flag set so that this restore does not prompt, and no data is cleared.
                if (ORG.equals(callBackId) && !checkOrg()){
                    this.getPageCache().put(CACHE_CHANGE_FLAGE,FALSE);
                    this.getModel().setValue(ORG, Long.valueOf(customValue));
                    return;
                }
                deleteData();
                // Panels depend on type and tax item but not on org, so only those two switches
                // re-lay them out.
                if (callBackId.equals(TYPE) || callBackId.equals(TAXITEM)){
                    controlRulEntityShow(null,null);
                }
                // Marks the cleared bill as unchanged, so the clearing does not count as an edit
                // of the bill's data.
                this.getModel().setDataChanged(false);
                this.getView().updateView();
            }
        }else if (event.getResult() == MessageBoxResult.Cancel){
            if(needConfirm) {
                // On Cancel the old value is written back, and the flag makes
                // beforePropertyChanged skip the prompt for this restore. Org and tax item ids
                // were kept as strings and are parsed back to Long, e.g. "100" becomes 100L.
                this.getPageCache().put(CACHE_CHANGE_FLAGE, FALSE);
                if (ORG.equals(callBackId)) {
                    this.getModel().setValue(ORG, Long.valueOf(customValue));
                }
                if (TYPE.equals(callBackId)) {
                    this.getModel().setValue(TYPE, customValue);
                }
                if (TAXITEM.equals(callBackId)) {
                    this.getModel().setValue(TAXITEM, Long.valueOf(customValue));
                }
            }
        }

    }

    /**
     * 重置切换时的弹出确认对话框
     * @param customValue 暂存切换之前的值
     */
    private void showConfirmTips(String backKey,String msg,String customValue){
        // The listener's key becomes the callback id that confirmCallBack tests; customValue
        // travels with the prompt and comes back through getCustomVaule.
        ConfirmCallBackListener confirmCallBacks	= new ConfirmCallBackListener(backKey, this);
        Map<Integer,String> btnNameMaps = new HashMap<Integer, String>();
        // Custom labels for the Cancel and Yes results, the two results that confirmCallBack
        // handles.
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(),ResManager.loadKDString("取消", "TcctRuleDefaultPlugin_3", "taxc-tcct-formplugin", new Object[0]));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确认", "TcctRuleDefaultPlugin_4", "taxc-tcct-formplugin", new Object[0]));
        this.getView().showConfirm(msg, "", MessageBoxOptions.OKCancel, ConfirmTypes.Save, confirmCallBacks, btnNameMaps,customValue);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // On Save, an org that fails checkOrg cancels the save, but the duplicate check still
        // runs. Duplicates cancel the save and show the first message; otherwise collectData
        // validates the panels, merges them into the main grid and may also cancel.
        if(args.getSource() instanceof Save) {
            if (!checkOrg()){
                args.setCancel(true);
            }
            List<Map<String,Object>> validRepeat = validRepeat();
            if (validRepeat.size()>0){
                this.getView().showErrorNotification(String.valueOf(validRepeat.get(0).get("msg")));
                args.setCancel(true);
            }else {
                collectData(args);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        if (StringUtil.equals(afterDoOperationEventArgs.getOperateKey(), "save")) {
            DynamicObject org = (DynamicObject)this.getModel().getValue(ORG);
            // The org and type are kept as custom params so that a bill created next from this
            // view starts with them (see afterCreateNewData). A bill saved without an org hands on
            // none.
            this.getView().getFormShowParameter().setCustomParam(TRANSFER_ORG,org == null ? null : org.get(ID));
            this.getView().getFormShowParameter().setCustomParam(TRANSFER_TYPE,this.getModel().getValue(TYPE));
            // collectData left the merged rows in the main grid, and splitting them again puts the
            // form back into panel editing.
            splitEntryData();
        }
    }

    /**
     * 控制分录面板的显隐
     * @param taxabletype 税目税率  可空,实体已有
     * @param type 规则分类  可空   实体已有
     */
    private void controlRulEntityShow(String taxabletype,String type) {
        // Empty arguments fall back to the model: the tax item's taxable type and the type field.
        taxabletype = StringUtil.isEmpty(taxabletype) ? getTaxabletype():taxabletype;
        type = StringUtil.isEmpty(type) ? (String)this.getModel().getValue(TYPE) : type;
        //根据分组下的tag去控制每个advconap panel的显隐
        List<TcctRuleDefaultInfo.RuleEntry> entrys = TcctRuleDefaultEnum.getEntrys(type, taxabletype);
        //统一隐藏
        this.getView().setVisible(Boolean.FALSE,ALLENTRY_PANEL);
        // Every panel was hidden just above, so panels of an earlier type or tax item do not stay
        // visible; only the panels mapped from the current RuleEntry list are shown again.
        List<String> panelKeys = entrys.stream().map(ruleEntry -> ADVCONAP + ruleEntry.getMetadataSuffx()).collect(Collectors.toList());
        //控制显示
        if(panelKeys.size()>0){
            this.getView().setVisible(Boolean.TRUE,panelKeys.toArray(new String[panelKeys.size()]));
        }
        //控制标题
        for (TcctRuleDefaultInfo.RuleEntry entry : entrys) {
            // Each panel that is shown takes its RuleEntry title as its caption.
            HashMap<String, Object> map = new HashMap<>();
            map.put("text",new LocaleString(entry.getTitle()));
            this.getView().updateControlMetadata(ADVCONAP + entry.getMetadataSuffx(), map);
        }
    }

    /**
     * 拆分大面板数据到各个小面板
     */
    private void splitEntryData(){
        //主实体附件页
        DynamicObjectCollection dynamicObjectCollection = this.getModel().getEntryEntity(ENTRYENTITY);
        // Groups main-grid rows by itemtype. Sorting by seq first keeps each group in grid order,
        // and the LinkedHashMap keeps groups in the order of their first row, e.g. seq 1 A, 2 B, 3
        // A gives A:[1,3], B:[2].
        LinkedHashMap<String, List<DynamicObject>> collectGroup = dynamicObjectCollection.stream()
                .sorted(Comparator.comparing((DynamicObject item) -> item.getInt(SEQ)))
                .collect(Collectors.groupingBy(item -> item.getString(ITEMTYPE), LinkedHashMap::new,Collectors.toList()));
        List<TcctRuleDefaultInfo.RuleEntry> entrys = getEntrys();
        // Only panels valid for the current type and tax item receive rows; a row whose itemtype
        // has no such panel is not copied before the main grid is cleared below.
        if (entrys!=null){
            for (TcctRuleDefaultInfo.RuleEntry entry : entrys) {
                String suffix = entry.getMetadataSuffx();
                String itemType = entry.getItemType();
                List<DynamicObject> sourceEntrys = collectGroup.get(itemType);
                if (sourceEntrys!=null && sourceEntrys.size()>0){
                    // The rebuild runs between beginInit and endInit, so these writes happen in
                    // the model's init mode rather than as user edits, and the panel view is
                    // refreshed once afterwards.
                    this.getModel().beginInit();
                    this.getModel().deleteEntryData(ENTRYENTITY + suffix);
                    DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY + suffix);
                    // Panel rows are renumbered from 1 and keep their id, e.g. main rows with seq
                    // 2 and 5 of one itemtype become panel rows 1 and 2.
                    int newEntryRow = 1;
                    //处理数据
                    for (DynamicObject sourceEntry : sourceEntrys) {
                        DynamicObject ruleObject = entryEntity.addNew();
                        ruleObject.set(ID,sourceEntry.get(ID));
                        ruleObject.set(SEQ, newEntryRow);
                        ruleObject.set("bizname"+suffix, sourceEntry.get("bizname"));
                        ruleObject.set("itemtype"+suffix, itemType);
                        ruleObject.set("table"+suffix, sourceEntry.get("table"));
                        ruleObject.set("amountfield"+suffix, sourceEntry.get("amountfield"));
                        ruleObject.set("absolute"+suffix, sourceEntry.get("absolute"));
                        ruleObject.set("datatype"+suffix, sourceEntry.get("datatype"));
                        ruleObject.set("datadirection"+suffix, sourceEntry.get("datadirection"));
                        ruleObject.set("filtercondition"+suffix, sourceEntry.get("filtercondition"));
                        ruleObject.set("conditionjson"+suffix, sourceEntry.get("conditionjson"));
                        ruleObject.set("advancedconf"+suffix, sourceEntry.get("advancedconf"));
                        ruleObject.set("advancedconfjson"+suffix, sourceEntry.get("advancedconfjson"));
                        newEntryRow++;
                    }
                    this.getModel().endInit();
                    this.getView().updateView(ENTRYENTITY + suffix);
                }
            }
            //删除大面板的数据
            this.getModel().deleteEntryData(ENTRYENTITY);
            this.getView().updateView(ENTRYENTITY);
            // Moving rows only changes the layout, so the bill is marked unchanged.
            this.getModel().setDataChanged(false);
        }
    }

    /**
     * 合并小面板数据到大面板
     */
    private void collectData(BeforeDoOperationEventArgs args){
        //主实体附件页
        IDataModel model = this.getModel();
        //先删掉主实体附件页的老数据
        model.deleteEntryData(ENTRYENTITY);
        //合并规则
        List<TcctRuleDefaultInfo.RuleEntry> entrys = getEntrys();
        // The main grid is emptied before validation; if checkField fails, it has already
        // cancelled the save through args and nothing is copied.
        if (entrys!=null){
            //其中有一个规则下的字段有空、会跳过
            if (!checkField(entrys,args)){
                return ;
            }
            // Rows enter the main grid panel by panel, each tagged with the panel's item type so
            // that splitEntryData can regroup them.
            for (TcctRuleDefaultInfo.RuleEntry entry : entrys) {
                String suffix = entry.getMetadataSuffx();
                String itemType = entry.getItemType();
                //小页面实体
                DynamicObjectCollection entryEntity = model.getEntryEntity(ENTRYENTITY + suffix);
                if (entryEntity.size()>0){
                    for (int i = 0; i < entryEntity.size(); i++) {
                        //读取到的每一行
                        DynamicObject pageEntityObject = entryEntity.get(i);
                        // Blank rows are skipped, as checkField skips them.
                        if (allNullFields(pageEntityObject, suffix)) {
                            continue;
                        }
                        // createNewEntryRow returns the index of the new row, which is used to
                        // fetch that row's entity.
                        int newEntryRow = model.createNewEntryRow(ENTRYENTITY);
                        DynamicObject ruleObject = model.getEntryRowEntity(ENTRYENTITY, newEntryRow);
                        ruleObject.set(ID,pageEntityObject.get(ID));
                        ruleObject.set("bizname", pageEntityObject.get("bizname"+suffix));
                        ruleObject.set("itemtype", itemType);
                        ruleObject.set("table", pageEntityObject.get("table"+suffix));
                        ruleObject.set("amountfield", pageEntityObject.get("amountfield"+suffix));
                        ruleObject.set("absolute", pageEntityObject.get("absolute"+suffix));
                        ruleObject.set("datatype", pageEntityObject.get("datatype"+suffix));
                        ruleObject.set("datadirection", pageEntityObject.get("datadirection"+suffix));
                        // The four text fields are stored as a single space when null or empty,
                        // through emptyStr.
                        ruleObject.set("filtercondition", emptyStr(pageEntityObject.getString("filtercondition"+suffix)));
                        ruleObject.set("conditionjson", emptyStr(pageEntityObject.getString("conditionjson"+suffix)));
                        ruleObject.set("advancedconf", emptyStr(pageEntityObject.getString("advancedconf"+suffix)));
                        ruleObject.set("advancedconfjson", emptyStr(pageEntityObject.getString("advancedconfjson"+suffix)));
                    }
                }
            }
        }
    }

    /**
     * Maps null or empty text to SPACE_STRING and returns any other text unchanged, e.g. "" gives
     * " " and "a=1" stays "a=1".
     */
    private Object emptyStr(String cs){
        if (StringUtil.isEmpty(cs)){
            return SPACE_STRING;
        }
        return cs;
    }

    /**
     * 面板中是否是空面板
     */
    private boolean isEntryEmpty(DynamicObjectCollection entryEntity, String suffix) {
        // A panel is empty when every row is blank under allNullFields; a panel with no rows
        // counts as empty too.
        for (DynamicObject dynamicObject : entryEntity) {
            if (!allNullFields(dynamicObject, suffix)){
                return false;
            }
        }
        return true;
    }

    /**
     * 字段校验
     * @return 有一个字段必填没填则false
     */
    private boolean checkField(List<TcctRuleDefaultInfo.RuleEntry> entrys, BeforeDoOperationEventArgs args){
        // allEmpty stays true only if every panel is empty. Empty panels also lose their blank
        // rows here, before collectData reads them.
        boolean allEmpty = true;
        for (TcctRuleDefaultInfo.RuleEntry entry : entrys) {
            String suffix = entry.getMetadataSuffx();
            DynamicObjectCollection  entryEntity = this.getModel().getEntryEntity(ENTRYENTITY + suffix);
            if (isEntryEmpty(entryEntity, suffix)){
                //清理空行
                this.getModel().deleteEntryData(ENTRYENTITY + suffix);
                continue;
            }else {
                allEmpty = false;
            }
            // j is the 1-based row position within the panel and counts blank rows too, so the
            // message names the row by its place in the grid.
            int j = 1;
            for (DynamicObject dynamicObject : entryEntity) {
                if (!allNullFields(dynamicObject,suffix)){
                    for (String s : FIELDS_NONULL) {
                        Object o = dynamicObject.get(s + suffix);
                        // A String counts as missing when empty; any other value counts as missing
                        // when null.
                        if (o instanceof String ? StringUtil.isEmpty(o.toString()) : o == null){
                            //%1$s：请填写"%2$s"第%3$s行："%4$s"。
                            String format = String.format(
                                    ResManager.loadKDString(
                                            "%1$s：请填写\"%2$s\"第%3$s行：\"%4$s\"。",
                                            "TcctRuleDefaultPlugin_9",
                                            "taxc-tcct-formplugin",
                                            new Object[0]
                                    ),
                                    this.getModel().getValue("number"),entry.getTitle(),j,filedToName.get(s)
                            );
                            // The first missing field stops the check, e.g. bill number R01 with
                            // row 2 of panel X lacking a data source gives a message naming R01,
                            // X, row 2 and the display name of table.
                            this.getView().showTipNotification(format);
                            args.setCancel(true);
                            return false;
                        }
                    }
                }
                j++;
            }
        }
        //至少有一个面板有数据
        if (allEmpty){
            // Reached only when no panel has a non-blank row; the message carries the bill number.
            String s = ResManager.loadKDString(
                    "%s：请至少填写一个取数规则！",
                    "TcctRuleDefaultPlugin_10",
                    "taxc-tcct-formplugin",
                    new Object[0]
            );
            this.getView().showErrorNotification(String.format(s,this.getModel().getValue("number")));
            args.setCancel(true);
            return false;
        }
        return true;
    }


    /**
     * 判断必填字段是否全部为空
     */
    static Boolean allNullFields(DynamicObject rule, String suffix){
        // Example: bizname "", table null and amountfield null give true, while any one filled
        // field gives false.
        for (String s : FIELDS_NONULL) {
            Object o = rule.get(s + suffix);
            if (o instanceof String ? !StringUtil.isEmpty(o.toString()) : o != null){
                return false;
            }
        }
        return true;
    }

    /**
     * 获取主页面的税目税率
     */
    private String getTaxabletype(){
        // Returns "" when no tax item is chosen, and getEntrys and controlRulEntityShow pass that
        // on as the taxable type.
        Object taxitem = this.getModel().getValue(TAXITEM);
        if(taxitem!=null){
            return ((DynamicObject) taxitem).getString(TAXABLETYPE);
        }else{
            return "";
        }
    }

    /**
     * 当前类型对应的合法面板属性集合
     */
    private List<TcctRuleDefaultInfo.RuleEntry> getEntrys(){
        // Reads type and tax item from the model on every call, so after a switch the result
        // follows the new value.
        String type = (String)this.getModel().getValue(TYPE);
        String taxabletype = getTaxabletype();
        return TcctRuleDefaultEnum.getEntrys(type, taxabletype);
    }

    /**
     * 校验重复
     */
    private List<Map<String, Object>> validRepeat(){
        // Passes the bill's data entity, including its grids, to ValidateUtils.checkInOneRule once
        // for each valid panel and joins the results of all panels; beforeDoOperation shows only
        // the msg of the first entry.
        DynamicObject rule = this.getModel().getDataEntity(true);
        List<TcctRuleDefaultInfo.RuleEntry> entrys = getEntrys();
        List<Map<String, Object>> result = new ArrayList<>();
        for (TcctRuleDefaultInfo.RuleEntry entry : entrys) {
           List<Map<String, Object>> list = ValidateUtils.checkInOneRule(rule, entry.getMetadataSuffx(),entry.getTitle());
           result.addAll(list);
        }
        return result;
    }
}
