package kd.taxc.bdtaxr.common.taxdeclare.address;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Stand-in for the tax base module's admin divisions (bd_admindivision: parent, level basedatafield). */
public class AddressUtils {

    public static DynamicObject getAdmindivision(long id) {
        return QueryServiceHelper.queryOne("bd_admindivision", "id,name,parent,basedatafield", new QFilter[]{new QFilter("id", "=", id)});
    }
}
