/*
 * Flags each cell that carries a value for a field the user may not change, by the permission
 * service's field control of the form.
 */
package kd.hrmp.hies.entry.core.validate;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Set;

import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.core.validate.helper.DataValidateServiceHelper;

/**
 * 名称：字段控制权限校验
 */
public final class EntryFieldControlValidator extends InnerEntryValidateHandler {

    /**
     * Reads the no-edit field set once for the whole batch, keyed by the import's main form id,
     * then visits every entity row of every bill, so one bill holding two protected values logs
     * two separate row errors.
     */
    @Override
    public void validate(List<ImportBillData> billDataList, ImportLog importLog) {
        // A null or empty batch returns before the permission service is asked for anything.
        if (billDataList == null || billDataList.size() == 0) {
            return;
        }
        Set<String> noEditFields = PermissionServiceHelper.getNoEditFields(
                getDataValidateParams().getImportStarter().getImportContext().getMainFormId());
        for (ImportBillData billData : billDataList) {
            billData.getData().values().forEach(row -> ((JSONObject) row).forEach((fieldKey, value) -> {
                // An empty cell arrives as null and is never flagged, so a protected field fails
                // only when the file actually supplies a value for it.
                if (value == null || !noEditFields.contains(fieldKey)) {
                    return;
                }
                // 基础资料的列为其导入格式的列，例如 fbase.number
                String column = value instanceof JSONObject && ((JSONObject) value).containsKey("$basedataFieldKey")
                        ? ((JSONObject) value).getString("$basedataFieldKey") : fieldKey;
                // When the column is not in the file this is null, and getCellName then passes the
                // null through rather than looking it up.
                String cellIndex = getCellIndex(column);
                // Error type 6 gets the column letter and its caption as message arguments; the
                // bill's start index is given both with the row range and as a separate argument.
                DataValidateServiceHelper.writeRowErrorLog(6, importLog, billData.getSheetName(), billData.getStartIndex(),
                        billData.getEndIndex(), billData.getStartIndex(), new Object[]{cellIndex, getCellName(cellIndex)});
            }));
        }
    }
}
