/*
 * Displays tax rules taken from history, for viewing only. On creation, if the "from" custom
 * parameter is present, it queries the history service three times, once each for income,
 * deduction and relief rules, for the organisation and period given in the custom parameters. It
 * fills one card entry per kind and puts each rule's full JSON in the page cache under the card
 * key plus the rule id. Selecting a card reads that cached JSON back to show and fill the detail
 * entries named "entity" plus a suffix. The page cache links loading and selection, so a selection
 * finds data only for rules that loadHistory has already cached.
 */
package kd.taxc.tcct.formplugin.declare;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.taxc.bdtaxr.common.history.BaseDataHistoryService;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcct.formplugin.rule.TcctRuleDefaultEnum;
import kd.taxc.tcct.formplugin.rule.TcctRuleDefaultInfo;
import kd.taxc.tcct.formplugin.utils.RuleUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * 规则页面历史查询
 *
 */
public class RuleHistoryQueryPlugin extends AbstractFormPlugin implements SelectRowsEventListener {
    /**
     * Card entry keys. They also prefix that card's field keys, so "incomeentry" gives fields such
     * as "incomeentryid" and "incomeentryrulename".
     */
    private static final String INCOMEENTRY = "incomeentry";
    private static final String DEDUCTENTRY = "deductentry";
    private static final String REDUCTENTRY = "reductentry";
    private static final String ENTITY = "entity";
    /**
     * Detail entries filled by splitSettingData; the digit matches the metadata suffix of a
     * TcctRuleDefaultInfo.RuleEntry.
     */
    private static final String ENTITY_1 = "entity1";
    private static final String ENTITY_2 = "entity2";
    private static final String ENTITY_3 = "entity3";
    private static final String ENTITY_4 = "entity4";

    private static final String ORG = "orgid";


    public static final String TAXITEM = "taxitem";
    public static final String TAXPOINT = "taxpoint";
    public static final String FBASEDATAID = "fbasedataid";
    public static final String NAME = "name";
    public static final String INVOICEENTRYFLEX = "invoiceentryflex";
    public static final String ENTRYENTITY = "entryentity";
    public static final String TYPE = "type";
    public static final String LABELAP = "labelap";

    /**
     * 注册卡片选中监听
     */
    @Override
    public void initialize() {
        // 初始化的时候去监听 selectRowsListener 这样就会在卡片选中的时候触发 selectRowsChange 方法
        CardEntry incomecardList = this.getView().getControl(INCOMEENTRY);
        // One listener on all three cards, so selectRowsChange must tell them apart by entry key.
        incomecardList.addSelectRowsListener(this);

        CardEntry deductcardList = this.getView().getControl(DEDUCTENTRY);
        deductcardList.addSelectRowsListener(this);

        CardEntry reductcardList = this.getView().getControl(REDUCTENTRY);
        reductcardList.addSelectRowsListener(this);
    }

    /**
     * 加载历史规则
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Only the presence of the parameter matters; its value is never read.
        Object from = customParams.get("from");
        if (from != null) {
            // 初始化历史基础数据
            loadHistory();
        }
    }

    /**
     * 绑定之后默认选中第一个
     */
    @Override
    public void afterBindData(EventObject e) {
        // 默认都不显示
        this.getView().setVisible(Boolean.FALSE,
                "invoiceentryflex1","invoiceentryflex2","invoiceentryflex3","invoiceentryflex4");

        // Counted after binding, so these reflect the rows that loadHistory created.
        int count1 = this.getModel().getEntryRowCount(INCOMEENTRY);
        int count2 = this.getModel().getEntryRowCount(REDUCTENTRY);
        int count3 = this.getModel().getEntryRowCount(DEDUCTENTRY);


        // 默认选中收入额 未选有减免税额 未选再选中扣除项
        if (count1 > 0) {
            // Priority is income, then reduction, then deduction; only the first non-empty card
            // gets a default selection.
            initSelect(INCOMEENTRY, 0);
        } else if (count2 > 0) {
            initSelect(REDUCTENTRY, 0);
        } else if (count3 > 0) {
            initSelect(DEDUCTENTRY, 0);
        }
    }

    /**
     * 选中收入、扣除项、减免税卡片 动态加载可填写扣除项明细、配置项
     */
    @Override
    public void selectRowsChange(SelectRowsEvent evt) {
        CardEntry cardEntry = (CardEntry)evt.getSource();
        List<Integer> rows = evt.getNewRows();
        // An event with no new rows changes nothing, so the current details stay as they are.
        if (CollectionUtils.isNotEmpty(rows)) {
            // 点击之后需要修改配置和可填写扣除项
            if (INCOMEENTRY.equals(cardEntry.getEntryKey())) {
                // Clearing the other two cards keeps at most one card selected across the three
                // entries.
                clearEntrySelectedStatus(DEDUCTENTRY, REDUCTENTRY);
            } else if (DEDUCTENTRY.equals(cardEntry.getEntryKey())) {
                clearEntrySelectedStatus(INCOMEENTRY, REDUCTENTRY);
            } else if (REDUCTENTRY.equals(cardEntry.getEntryKey())) {
                clearEntrySelectedStatus(INCOMEENTRY, DEDUCTENTRY);
            } else {
                // An unknown entry key returns early, skipping the panel refresh below.
                return;
            }

            // 获取选中的规则id
            Object id = this.getModel().getValue(cardEntry.getEntryKey() + "id", rows.get(0));

            // The key must match the one written in initCards, e.g. card "incomeentry" and id 123
            // give "incomeentry123".
            String json = this.getPageCache().get(cardEntry.getEntryKey() + id);
            if (StringUtils.isNotBlank(json)) {
                JSONObject object = JSONObject.parseObject(json);
                // The taxable type sits inside the nested taxitem object. Together with the rule
                // type, it chooses the set of detail entries.
                String taxabletype = object.getJSONObject(TAXITEM).getString("taxabletype");
                String type = object.getString(TYPE);
                // 动态控制 可填写扣除项明细显示
                controlRulEntityShow(taxabletype, type);
                // 给对应的可填写扣除项 赋值
                splitSettingData(taxabletype, type, object);
            }
            // Refreshed even when nothing was cached for the rule.
            this.getView().updateView("flexpanelap4");

        }
    }

    private void splitSettingData(String taxabletype, String type, JSONObject object) {
        // The entries from the enum decide which item types go to which suffixed detail entry.
        List<TcctRuleDefaultInfo.RuleEntry> entrys = TcctRuleDefaultEnum.getEntrys(type, taxabletype);
        if (entrys != null) {
            // 先清理自己
            clearEntry(ENTITY_1, ENTITY_2, ENTITY_3,ENTITY_4);

            JSONArray entryentity = object.getJSONArray(ENTRYENTITY);
            // Groups the rule's setting rows by item type, so each RuleEntry can take its rows in
            // one lookup.
            Map<String, List<JSONObject>> itemtypeMap = entryentity.stream().map(a ->(JSONObject)a)
                    .collect(Collectors.groupingBy(a -> a.getString("itemtype")));

            for (TcctRuleDefaultInfo.RuleEntry entry : entrys) {
                String suffix = entry.getMetadataSuffx();
                String itemType = entry.getItemType();
                // An item type with no rows gives null, which setSettingEntryData skips, leaving
                // that entry empty.
                List<JSONObject> jsonObjects = itemtypeMap.get(itemType);
                setSettingEntryData(jsonObjects,suffix);
            }
        }

    }

    /**
     * Resets all four panels and labels to hidden, then shows only the panels whose suffixes the
     * enum returns. The labels stay hidden here.
     */
    private void controlRulEntityShow(String taxabletype, String type) {
        List<TcctRuleDefaultInfo.RuleEntry> entrys = TcctRuleDefaultEnum.getEntrys(type, taxabletype);
        // 先隐藏
        this.getView().setVisible(Boolean.FALSE,"invoiceentryflex1","invoiceentryflex2","invoiceentryflex3","invoiceentryflex4");
        this.getView().setVisible(Boolean.FALSE,"labelap1","labelap2","labelap3","labelap4");
        // 根据后缀显示
        List<String> panelKeys = entrys.stream().map(a -> "invoiceentryflex" + a.getMetadataSuffx()).collect(Collectors.toList());
        if (panelKeys.size() > 0) {
            this.getView().setVisible(Boolean.TRUE, panelKeys.toArray(new String[panelKeys.size()]));
        }

        // 动态加载显示信息
        for (TcctRuleDefaultInfo.RuleEntry entry : entrys) {

            // Sets the panel's displayed text to the entry title, so the same panel can carry a
            // different caption for each rule kind.
            HashMap<String, Object> map = new HashMap<>();
            map.put("text", new LocaleString(entry.getTitle()));
            this.getView().updateControlMetadata("invoiceentryflex"+entry.getMetadataSuffx(), map);

        }


    }

    /**
     * 设置可填写扣除项数据
     *
     * @param jsonObjects
     * @param suffix
     */
    private void setSettingEntryData(List<JSONObject> jsonObjects, String suffix) {
        // A null or empty list creates no rows and does not refresh the view.
        if (jsonObjects != null && jsonObjects.size() > 0) {
            // beginInit and endInit bracket the batch, so the setValue calls below count as
            // initialisation rather than user edits.
            this.getModel().beginInit();
            // The returned row indexes line up with jsonObjects by position, so index i pairs row
            // newRows[i] with object i.
            int[] newRows = this.getModel().batchCreateNewEntryRow("entity" + suffix, jsonObjects.size());

            IDataModel model = this.getModel();
            for (int i = 0; i < newRows.length; i++) {
                JSONObject object = jsonObjects.get(i);
                int row = newRows[i];
                model.setValue("bizname" + suffix, object.get("bizname"), row);
                // table and amountfield are nested objects; only their display names (bizname and
                // bizsubname) are stored.
                model.setValue("table" + suffix, object.getJSONObject("table").getString("bizname"), row);
                model.setValue("amountfield" + suffix, object.getJSONObject("amountfield").getString("bizsubname"), row);
                model.setValue("absolute" + suffix, object.get("absolute"), row);
                model.setValue("datatype" + suffix, object.getString("datatype"), row);
                model.setValue("datadirection" + suffix, object.getString("datadirection"), row);
                model.setValue("filtercondition" + suffix, object.getString("filtercondition"), row);
            }

            model.endInit();
            this.getView().updateView("entity" + suffix);

        }


    }

    /**
     * 清理选中值
     *
     * @param entrys
     */
    private void clearEntrySelectedStatus(String... entrys) {
        for (String entry : entrys) {
            // Each named card gets the listener and is deselected by selecting row -1.
            CardEntry cardEntry = this.getView().getControl(entry);

            // 取消该卡片的选中态
            cardEntry.addSelectRowsListener(this);
            cardEntry.selectRows(-1);
        }
    }

    /**
     * 卡片默认选中第一个
     *
     * @param entry
     */
    private void initSelect(String entry, int row) {
        // The old list holds -1 to mean nothing was selected before. selectRowsChanged then goes
        // through selectRowsChange, which loads the detail panels, and selectCard highlights the
        // card.
        List<Integer> newList = new ArrayList<Integer>();
        newList.add(row);
        List<Integer> oldList = new ArrayList<Integer>();
        oldList.add(-1);
        // 获取页面控件
        CardEntry cardEntry = this.getView().getControl(entry);
        // 默认选择第一个卡片
        cardEntry.selectRowsChanged(newList, oldList);
        cardEntry.selectCard(row);
    }

    /**
     * 加载历史规则
     */
    private void loadHistory() {
        // Existing card rows are removed first, so loading again does not add duplicates.
        this.clearEntry(INCOMEENTRY, REDUCTENTRY, DEDUCTENTRY);
        // The history rule types "INCOME", "DEDUCT" and "RELIEFS" are mapped through RuleUtil
        // using the template type.
        initCards("INCOME", INCOMEENTRY);
        initCards("DEDUCT", DEDUCTENTRY);
        initCards("RELIEFS", REDUCTENTRY);
        // Must run after the cards are filled, because it hides any card entry that ended up with
        // no rows.
        visibleEntry(INCOMEENTRY, REDUCTENTRY, DEDUCTENTRY);
    }

    /**
     * 0条规则隐藏对应区域
     */
    private void visibleEntry(String... entryNames) {
        for (String entry : entryNames) {
            int count = this.getModel().getEntryRowCount(entry);
            if (count == 0) {
                this.getView().setVisible(Boolean.FALSE, entry);
            } else {
                this.getView().setVisible(Boolean.TRUE, entry);
            }
        }
    }

    private void clearEntry(String... entryNames) {
        for (String entry : entryNames) {
            this.getModel().deleteEntryData(entry);
        }
    }

    /**
     * 初始化历史数据卡片
     *
     * @param ruleType  规则类型
     * @param cardName  卡片名称
     */
    private void initCards(String ruleType, String cardName) {
        // A blank result or an empty array leaves the card with no rows, and visibleEntry later
        // hides it.
        String json = getHistoryRule(ruleType);
        if (!StringUtils.isEmpty(json)) {
            JSONArray rules = JSONObject.parseArray(json);
            // 将数据渲染到页面的卡片上
            if (rules != null && rules.size() > 0) {
                // 开启创建数据开关
                this.getModel().beginInit();
                for (int i = 0; i < rules.size(); i++) {
                    JSONObject jsonObject = rules.getJSONObject(i);
                    // 将数据放置页面缓存
                    this.getPageCache().put(cardName + jsonObject.getString("id"), SerializationUtils.toJsonString(jsonObject));
                    // 主表参数传递
                    int index = this.getModel().createNewEntryRow(cardName);
                    this.getModel().setValue(cardName + "id", jsonObject.getLong("id"), index);
                    // Only the zh_CN text of each multilingual name is shown.
                    this.getModel().setValue(cardName + "rulename", jsonObject.getJSONObject(NAME).getString("zh_CN"), index);
                    this.getModel().setValue(cardName + "ruletype", jsonObject.getString("ruletype"), index);
                    this.getModel().setValue(cardName + "enable", jsonObject.getString("enable"), index);
                    this.getModel().setValue(cardName + TAXITEM,
                            jsonObject.getJSONObject(TAXITEM).getJSONObject(NAME).getString("zh_CN"), index);
                    JSONArray taxpoints = jsonObject.getJSONArray(TAXPOINT);
                    if (taxpoints != null && taxpoints.size() > 0) {
                        StringBuilder taxpoint = new StringBuilder();
                        // Joins the tax point names with a full-width comma, e.g. names A, B and C
                        // give "A，B，C".
                        for (int j = 0; j < taxpoints.size(); j++) {
                            if (j == 0) {
                                taxpoint.append(taxpoints.getJSONObject(j).getJSONObject(FBASEDATAID).getJSONObject(NAME).getString("zh_CN"));
                            } else {
                                taxpoint.append('，').append(taxpoints.getJSONObject(j).getJSONObject(FBASEDATAID).getJSONObject(NAME).getString("zh_CN"));
                            }
                        }
                        // With no tax points, this field is never set for the row.
                        this.getModel().setValue(cardName + TAXPOINT, taxpoint.toString(), index);
                    }
                }
                // 关闭创建数据开关
                this.getModel().endInit();
                // Refreshes the card once after the whole batch, not per row.
                this.getView().updateView(cardName);
            }
        }
    }

    /**
     * 通过规则类型获取历史基础数据
     *
     * @param ruleType 规则类型
     */
    private String getHistoryRule(String ruleType) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // The period start and end come as strings and are converted to dates for the query.
        String skssqq = (String) customParams.get("skssqq");
        String skssqz = (String) customParams.get("skssqz");
        String templatetype = (String) customParams.get("templatetype");
        // The organisation id arrives as a string and is parsed to a long.
        long orgId = Long.parseLong((String) customParams.get("orgid"));

        // Returns the history as a JSON array string, which initCards parses row by row.
        return BaseDataHistoryService.queryBaseDataHistory(orgId,
                RuleUtil.getHistoryRuleType(ruleType, templatetype),
                DateUtils.stringToDate(skssqq), DateUtils.stringToDate(skssqz));
    }
}
