package kd.taxc.bdtaxr.common.refactor.template.plugin;

import java.util.List;
import java.util.Map;

import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;

/** Stand-in for the tax base module's dynamic rows of a declaration template: one map per row. */
public abstract class AbstractDynamicListBasePlugin {

    public abstract List<Map<String, Object>> query(BussinessParamsVo bussinessParamsVo);
}
