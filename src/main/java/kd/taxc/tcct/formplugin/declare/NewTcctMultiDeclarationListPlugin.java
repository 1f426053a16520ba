/*
 * Sets up the multi-declaration query list for template type "xfsjfj". Every opened record gets
 * "type" set to it, the template list holds only that type, and the model comes from
 * MultiTableEnum.TSCOO1.
 */
package kd.taxc.tcct.formplugin.declare;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.formplugin.taxdeclare.AbstractDeclareReportMultiQueryListPlugin;

public class NewTcctMultiDeclarationListPlugin extends AbstractDeclareReportMultiQueryListPlugin {

    protected void setExtendCustomParams(Map<String, Object> customParams,
                                         DynamicObject object) {
        customParams.put("type", "xfsjfj");
    }

    /**
     * 引入的模型名称
     *
     * @return
     */
    public String getModelNumber() {
        return MultiTableEnum.TSCOO1.getModel();
    }

    protected List<String> getTemplateTypeList() {
        List<String> types = new ArrayList<>();
        types.add("xfsjfj");
        return types;
    }

    /**
     * 不同的plugin 申报表查询不一样
     *
     * @return
     */
    public String getQuerytype(String operateKey) {
        // Same query type for every operation key.
        return "xfsjfj";
    }
}
