/*
 * Argument of the plug-in event of the same name: the bills of the step, as the list the import
 * goes on with, so a plug-in's changes to it take effect.
 */
package kd.hrmp.hies.entry.common.plugin.impt;

import java.util.List;

import kd.hr.impt.common.dto.ImportBillData;
import kd.hrmp.hies.entry.core.init.EntryImportContext;
import kd.sdk.annotation.SdkPublic;

@SdkPublic(scriptName = "校验数据后事件参数")
public class AfterValidateEventArgs extends EntryImportBaseEventArgs {

    private static final long serialVersionUID = 1L;

    /**
     * 校验后的单据
     */
    private transient List<ImportBillData> billDatas;

    public AfterValidateEventArgs(EntryImportContext entryImportContext) {
        super(entryImportContext);
    }

    public List<ImportBillData> getBillDatas() {
        return billDatas;
    }

    public void setBillDatas(List<ImportBillData> billDatas) {
        this.billDatas = billDatas;
    }
}
