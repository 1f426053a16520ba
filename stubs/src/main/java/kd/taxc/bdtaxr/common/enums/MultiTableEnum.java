package kd.taxc.bdtaxr.common.enums;

/** Stand-in for the tax base module's multi-table declaration models: main table and model number. */
public enum MultiTableEnum {
    TSCOO1("tpo_declare_main", "TSC001");

    private final String declareMainTable;
    private final String model;

    MultiTableEnum(String declareMainTable, String model) {
        this.declareMainTable = declareMainTable;
        this.model = model;
    }

    public String getDeclareMainTable() {
        return declareMainTable;
    }

    public String getModel() {
        return model;
    }
}
