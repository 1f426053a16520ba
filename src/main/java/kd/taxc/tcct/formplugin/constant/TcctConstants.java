/*
 * Fixed code lists for consumption-tax filtering, each kept in a private unmodifiable list and
 * returned as is by a static getter. The tax item lists and the collection-stage lists come in an
 * SC and a PF variant.
 */
package kd.taxc.tcct.formplugin.constant;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * 消费税常量：烟类生产(SC)与卷烟批发(PF)的税目编码、征收环节编码，以及按数量取数的规则项目类型。
 */
public class TcctConstants {

    /** 烟类生产税目：甲类卷烟、乙类卷烟、雪茄烟、烟丝 */
    private static final List<String> TAX_ITEM_SC = Collections.unmodifiableList(Arrays.asList("010101", "010102", "0102", "0103"));
    /** 卷烟批发税目 */
    private static final List<String> TAX_ITEM_PF = Collections.unmodifiableList(Arrays.asList("010103"));
    /** 烟类生产的征收环节：生产销售、委托加工收回、自产自用 */
    private static final List<String> ZSHJ_SC = Collections.unmodifiableList(Arrays.asList("SCXS", "WTJG", "ZCZY"));
    /** 卷烟批发的征收环节：批发销售 */
    private static final List<String> ZSHJ_PF = Collections.unmodifiableList(Arrays.asList("PFXS"));
    /** 按数量取数的规则项目：销售数量、减免数量 */
    private static final List<String> RULE_SL_TYPES = Collections.unmodifiableList(Arrays.asList("sale_quantity", "reduction_quantity"));

    /**
     * Returns the shared unmodifiable list; any add, remove or set on it throws
     * UnsupportedOperationException, so a caller that needs changes must copy it first.
     */
    public static List<String> getTaxItemSCList() {
        return TAX_ITEM_SC;
    }

    public static List<String> getTaxItemPFList() {
        return TAX_ITEM_PF;
    }

    public static List<String> getZshjSCList() {
        return ZSHJ_SC;
    }

    public static List<String> getZshjPFList() {
        return ZSHJ_PF;
    }

    /**
     * These two values are the item types of the quantity panels, sale_quantity in INCOME and
     * reduction_quantity in RELIEFS, as TcctRuleDefaultEnum defines them.
     */
    public static List<String> getRule_sl_types() {
        return RULE_SL_TYPES;
    }
}
