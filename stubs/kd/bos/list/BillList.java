/*
 * Stand-in for the host platform's list control: the records of a bill form, read from the data
 * store, and read again on refresh.
 */
package kd.bos.list;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Control;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BillList extends Control {

    private final String billFormId;
    private DynamicObject[] records;

    public BillList(String key, String billFormId) {
        super(key);
        this.billFormId = billFormId;
        refresh();
    }

    public void refresh() {
        records = BusinessDataServiceHelper.load(billFormId, "", null);
    }

    public String getBillFormId() {
        return billFormId;
    }

    public DynamicObject[] getRecords() {
        return records;
    }
}
