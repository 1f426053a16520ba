/*
 * Finds duplicate rows within one panel of a rule. Each non-blank row's KEY_FIELDS values are
 * joined into a key, and a later row with an already-seen key is reported against the first row
 * that had it.
 */
package kd.taxc.tcct.formplugin.rule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;

/**
 * 取数规则校验。
 */
public class ValidateUtils {

    /**
     * The fields that together make two rows the same; each is read with the panel suffix
     * appended.
     */
    private static final String[] KEY_FIELDS = {"bizname", "table", "amountfield", "absolute", "datatype",
            "datadirection", "conditionjson", "advancedconfjson"};

    /**
     * 同一面板内的重复行：各字段都相同的行，每个重复行一条，带 msg。
     *
     * @param rule   规则单据
     * @param suffix 面板后缀
     * @param title  面板标题
     */
    public static List<Map<String, Object>> checkInOneRule(DynamicObject rule, String suffix, String title) {
        List<Map<String, Object>> result = new ArrayList<>();
        Map<String, Integer> firstRow = new LinkedHashMap<>();
        // Row numbers start at 1 and also count skipped blank rows, so the reported numbers match
        // the rows shown in the panel.
        int row = 1;
        for (DynamicObject entry : rule.getDynamicObjectCollection("entryentity" + suffix)) {
            // 必填字段都为空的行是空行，保存时跳过，不算重复
            if (TcctRuleDefaultPlugin.allNullFields(entry, suffix)) {
                row++;
                continue;
            }
            StringBuilder key = new StringBuilder();
            for (String field : KEY_FIELDS) {
                Object value = entry.get(field + suffix);
                // Reference fields are compared by primary key, and other values, null included,
                // by their string form, each followed by a bar.
                key.append(value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value).append('|');
            }
            // putIfAbsent keeps the earliest row for a key, so if rows 1, 3 and 5 match, rows 3
            // and 5 are each reported as repeating row 1.
            Integer first = firstRow.putIfAbsent(key.toString(), row);
            if (first != null) {
                Map<String, Object> repeat = new HashMap<>(4);
                repeat.put("row", row);
                repeat.put("msg", String.format(ResManager.loadKDString("%1$s：\"%2$s\"第%3$s行与第%4$s行重复，请修改。",
                        "ValidateUtils_0", "taxc-tcct-formplugin"), rule.getString("number"), title, row, first));
                result.add(repeat);
            }
            row++;
        }
        return result;
    }
}
