/*
 * An immutable holder describing one rule panel: its suffix, the item type it fetches and its
 * title, set once by the constructor and only read afterwards.
 */
package kd.taxc.tcct.formplugin.rule;

/**
 * 取数规则的面板信息：面板后缀("1".."4")、规则项目类型与面板标题。
 */
public class TcctRuleDefaultInfo {

    public static class RuleEntry {
        /**
         * The suffix is appended to the entry collection name and to each field name of that
         * panel, as in entryentity plus suffix.
         */
        private final String metadataSuffx;
        private final String itemType;
        private final String title;

        public RuleEntry(String metadataSuffx, String itemType, String title) {
            this.metadataSuffx = metadataSuffx;
            this.itemType = itemType;
            this.title = title;
        }

        public String getMetadataSuffx() {
            return metadataSuffx;
        }

        public String getItemType() {
            return itemType;
        }

        public String getTitle() {
            return title;
        }
    }
}
