/*
 * The filter parameter is fixed per instance here; it has no setter.
 */
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;

/** Stand-in for the host platform's list show parameters (an F7 list of an entity). */
public class ListShowParameter extends FormShowParameter {

    private final ListFilterParameter listFilterParameter = new ListFilterParameter();
    private ListSelectedRowCollection listSelectedRowCollection = new ListSelectedRowCollection();

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public ListSelectedRowCollection getListSelectedRowCollection() {
        return listSelectedRowCollection;
    }

    public void setListSelectedRowCollection(ListSelectedRowCollection rows) {
        this.listSelectedRowCollection = rows;
    }
}
