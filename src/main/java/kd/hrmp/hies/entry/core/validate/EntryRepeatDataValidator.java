/*
 * Flags an entity row whose JSON text is identical to one already seen. Each row's string form is
 * compressed, and the bytes are compared with every array in the shared dataJsonList. That list
 * keeps growing across bills and calls, so later rows are also compared with earlier ones.
 */
package kd.hrmp.hies.entry.core.validate;

import java.util.Arrays;
import java.util.List;

import kd.hr.hies.common.util.TextCompressUtil;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.core.validate.helper.DataValidateServiceHelper;

/**
 * 名称：重复数据校验器<br>
 */
public class EntryRepeatDataValidator extends InnerEntryValidateHandler {
    @Override
    public void validate(List<ImportBillData> billDataList, ImportLog importLog) {
        if (billDataList == null || billDataList.size() == 0) {
            return;
        }
        List<byte[]> dataJsonList = getDataValidateParams().getDataJsonList();
        for (ImportBillData billData : billDataList) {
            billData.getData().forEach((key, value) -> {
                byte[] compress = TextCompressUtil.compress(value.toString());
                // On a match, the logged argument is 6 plus the list position of the first
                // identical entry.
                dataJsonList.stream().filter(ob -> Arrays.equals(ob, compress)).findFirst().ifPresent(bytes -> {
                    // 错误日志
                    DataValidateServiceHelper.writeRowErrorLog(38, importLog, billData.getSheetName(), billData.getStartIndex(),
                            billData.getEndIndex(), billData.getStartIndex(), new Object[]{6 + dataJsonList.indexOf(bytes)});
                });
                // Added even when a match was found, so repeated rows keep pointing at the first
                // occurrence.
                dataJsonList.add(compress);
            });
        }

    }
}
