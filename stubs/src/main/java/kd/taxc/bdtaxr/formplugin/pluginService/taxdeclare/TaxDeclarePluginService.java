package kd.taxc.bdtaxr.formplugin.pluginService.taxdeclare;

import kd.bos.stub.Store;

/** Stand-in for the tax base module's declaration id service: a new id, or the one given. */
public class TaxDeclarePluginService {

    public static Long generateSBBId(Object id) {
        return id != null ? Long.valueOf(id.toString()) : Store.get().nextId();
    }
}
