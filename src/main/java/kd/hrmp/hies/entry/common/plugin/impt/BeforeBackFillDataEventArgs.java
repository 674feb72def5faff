/*
 * Argument of the plug-in event of the same name: the bills of the step, as the list the import
 * goes on with, so a plug-in's changes to it take effect.
 */
package kd.hrmp.hies.entry.common.plugin.impt;

import java.util.List;

import kd.hr.impt.common.dto.ImportBillData;
import kd.hrmp.hies.entry.core.init.EntryImportContext;
import kd.sdk.annotation.SdkPublic;

@SdkPublic(scriptName = "回填分录数据前事件参数")
public class BeforeBackFillDataEventArgs extends EntryImportBaseEventArgs {

    private static final long serialVersionUID = 1L;

    /**
     * 回填前的行数据
     */
    private transient List<ImportBillData> rowData;

    public BeforeBackFillDataEventArgs(EntryImportContext entryImportContext) {
        super(entryImportContext);
    }

    public List<ImportBillData> getRowData() {
        return rowData;
    }

    public void setRowData(List<ImportBillData> rowData) {
        this.rowData = rowData;
    }
}
