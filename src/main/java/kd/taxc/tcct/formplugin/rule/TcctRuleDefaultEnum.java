/*
 * Defines the panels of each rule category and picks those that apply. Each constant holds its
 * RuleEntry panels in a fixed order. getEntrys matches a category by constant name and, for INCOME
 * and RELIEFS, filters by the tax item's taxable type, while DEDUCT always returns all four.
 */
package kd.taxc.tcct.formplugin.rule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;

/**
 * 各规则分类的面板。收入与减免按税目的计税方式取面板：从价("1")取金额面板，从量("2")取数量面板，
 * 复合("3")两者都取；扣除项的四个面板与计税方式无关。
 */
public enum TcctRuleDefaultEnum {

    /**
     * The first entry is the amount panel and the second the quantity panel; getEntrys reads them
     * by index 0 and 1, so this order must be kept.
     */
    INCOME(new TcctRuleDefaultInfo.RuleEntry("1", "sale_amount",
            ResManager.loadKDString("销售额", "TcctRuleDefaultEnum_0", "taxc-tcct-formplugin")),
            new TcctRuleDefaultInfo.RuleEntry("2", "sale_quantity",
                    ResManager.loadKDString("销售数量", "TcctRuleDefaultEnum_1", "taxc-tcct-formplugin"))),
    DEDUCT(new TcctRuleDefaultInfo.RuleEntry("1", "diff_dqgjys",
            ResManager.loadKDString("当期购进已税消费品买价", "TcctRuleDefaultEnum_2", "taxc-tcct-formplugin")),
            new TcctRuleDefaultInfo.RuleEntry("2", "diff_dqzykcwg",
                    ResManager.loadKDString("当期准予扣除的外购已税消费品买价", "TcctRuleDefaultEnum_3", "taxc-tcct-formplugin")),
            new TcctRuleDefaultInfo.RuleEntry("3", "diff_dqshwtjg",
                    ResManager.loadKDString("当期收回委托加工已税消费品已纳税款", "TcctRuleDefaultEnum_4", "taxc-tcct-formplugin")),
            new TcctRuleDefaultInfo.RuleEntry("4", "diff_dqzykcwtjg",
                    ResManager.loadKDString("当期准予扣除的委托加工已税消费品已纳税款", "TcctRuleDefaultEnum_5", "taxc-tcct-formplugin"))),
    RELIEFS(new TcctRuleDefaultInfo.RuleEntry("1", "reduction_amount",
            ResManager.loadKDString("减免销售额", "TcctRuleDefaultEnum_6", "taxc-tcct-formplugin")),
            new TcctRuleDefaultInfo.RuleEntry("2", "reduction_quantity",
                    ResManager.loadKDString("减免数量", "TcctRuleDefaultEnum_7", "taxc-tcct-formplugin")));

    /** 计税方式：从价 */
    public static final String BY_VALUE = "1";
    /** 计税方式：从量 */
    public static final String BY_QUANTITY = "2";
    /** 计税方式：复合 */
    public static final String COMPOUND = "3";

    /**
     * A fixed-size list over the constructor's array; it is never handed out directly.
     */
    private final List<TcctRuleDefaultInfo.RuleEntry> entrys;

    TcctRuleDefaultEnum(TcctRuleDefaultInfo.RuleEntry... entrys) {
        this.entrys = Arrays.asList(entrys);
    }

    /**
     * @param type        规则分类 INCOME、DEDUCT、RELIEFS
     * @param taxabletype 税目的计税方式
     * @return 适用的面板，未知分类返回空列表
     */
    public static List<TcctRuleDefaultInfo.RuleEntry> getEntrys(String type, String taxabletype) {
        List<TcctRuleDefaultInfo.RuleEntry> result = new ArrayList<>();
        for (TcctRuleDefaultEnum value : values()) {
            // The match is exact and case-sensitive, so a lowercase tab key such as income matches
            // nothing and the result stays empty.
            if (!value.name().equals(type)) {
                continue;
            }
            if (value == DEDUCT) {
                // A copy is returned so that callers can change the list without altering the
                // enum's panels.
                return new ArrayList<>(value.entrys);
            }
            // Taxable type 3 adds both panels, 1 only the amount panel and 2 only the quantity
            // panel; any other value, null included, adds none. RELIEFS with 2 gives just
            // reduction_quantity.
            if (BY_VALUE.equals(taxabletype) || COMPOUND.equals(taxabletype)) {
                result.add(value.entrys.get(0));
            }
            if (BY_QUANTITY.equals(taxabletype) || COMPOUND.equals(taxabletype)) {
                result.add(value.entrys.get(1));
            }
        }
        return result;
    }
}
