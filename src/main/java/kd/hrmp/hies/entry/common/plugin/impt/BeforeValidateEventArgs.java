/*
 * Argument of beforeValidate: the batch about to be validated, and the F7 extra unique values a
 * plug-in may set so that base data is matched on more than its number or name.
 */
package kd.hrmp.hies.entry.common.plugin.impt;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.hr.impt.common.dto.ImportBillData;
import kd.hrmp.hies.entry.core.init.EntryImportContext;
import kd.sdk.annotation.SdkPublic;

@SdkPublic(scriptName = "校验数据前事件参数")
public class BeforeValidateEventArgs extends EntryImportBaseEventArgs {

    private static final long serialVersionUID = 1L;

    private transient List<ImportBillData> billDatas;

    /**
     * 字段 -> 基础资料的附加唯一属性，逗号分隔，例如 {"fbase": "useorg"}
     */
    private Map<String, String> f7ExtUniqueValMap = new HashMap<>();

    /**
     * 字段 -> 附加唯一属性 -> 行中取值的字段，例如 {"fbase": {"useorg": "forg"}}；未给出时取同名字段
     */
    private Map<String, Map<String, String>> f7ExtUniqueValFieldMap = new HashMap<>();

    public BeforeValidateEventArgs(EntryImportContext entryImportContext) {
        super(entryImportContext);
    }

    public List<ImportBillData> getBillDatas() {
        return billDatas;
    }

    public void setBillDatas(List<ImportBillData> billDatas) {
        this.billDatas = billDatas;
    }

    public Map<String, String> getF7ExtUniqueValMap() {
        return f7ExtUniqueValMap;
    }

    public void setF7ExtUniqueValMap(Map<String, String> f7ExtUniqueValMap) {
        this.f7ExtUniqueValMap = f7ExtUniqueValMap;
    }

    public Map<String, Map<String, String>> getF7ExtUniqueValFieldMap() {
        return f7ExtUniqueValFieldMap;
    }

    public void setF7ExtUniqueValFieldMap(Map<String, Map<String, String>> f7ExtUniqueValFieldMap) {
        this.f7ExtUniqueValFieldMap = f7ExtUniqueValFieldMap;
    }
}
