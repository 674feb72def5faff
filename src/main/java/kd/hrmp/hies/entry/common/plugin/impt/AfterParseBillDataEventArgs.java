/*
 * Argument of afterParseBillData: the bill just parsed from a sheet row, before it is queued for
 * validation; a plug-in may change its data.
 */
package kd.hrmp.hies.entry.common.plugin.impt;

import kd.hr.impt.common.dto.ImportBillData;
import kd.hrmp.hies.entry.core.init.EntryImportContext;
import kd.sdk.annotation.SdkPublic;

@SdkPublic(scriptName = "解析单据数据后事件参数")
public class AfterParseBillDataEventArgs extends EntryImportBaseEventArgs {

    private static final long serialVersionUID = 1L;

    private transient ImportBillData data;

    public AfterParseBillDataEventArgs(EntryImportContext entryImportContext) {
        super(entryImportContext);
    }

    public ImportBillData getData() {
        return data;
    }

    public void setData(ImportBillData data) {
        this.data = data;
    }
}
