/*
 * Reads an Excel file with EasyExcel, collecting merged-cell ranges and passing each row to an
 * EntryExcelReadListener built on the same EntryImportStarter. Only the first of the context's
 * effective sheet names is read. The reader is finished and the formatter's thread-local cache is
 * cleared after the read, also when it fails.
 */
package kd.hrmp.hies.entry.core.parse;

import com.alibaba.excel.EasyExcel;
import com.alibaba.excel.ExcelReader;
import com.alibaba.excel.enums.CellExtraTypeEnum;
import com.alibaba.excel.read.metadata.ReadSheet;

import java.io.File;
import java.util.List;

import kd.hr.impt.core.parse.CusNumberDataFormatterUtils;
import kd.hr.impt.core.parse.ExcelCusConverter;
import kd.hrmp.hies.entry.core.init.EntryImportStarter;

/**
 * @description: excel数据解析
 */
public class EntryEasyExcelReader {
    protected EntryImportStarter entryImportStarter;

    public EntryEasyExcelReader(EntryImportStarter entryImportStarter) {
        this.entryImportStarter = entryImportStarter;
    }

    public void read(File file) {
        //1、构建reader
        ExcelReader excelReader = EasyExcel.read(file)
                .extraRead(CellExtraTypeEnum.MERGE)
                .registerConverter(new ExcelCusConverter())
                .registerReadListener(new EntryExcelReadListener(entryImportStarter))
                .ignoreEmptyRow(true)
                .build();
        //2、如果预设sheet，则只读取第一个
        List<String> effectSheetNames = entryImportStarter.getImportContext().getEffectSheetNames();
        // When no effective sheet names are set, nothing is read. Only index 0 is used, so any
        // other listed sheets are ignored.
        try {
            if (effectSheetNames != null) {
                String firstSheetName = effectSheetNames.get(0);
                ReadSheet firstSheet = EasyExcel.readSheet(firstSheetName).build();
                excelReader.read(firstSheet);
            }
        } finally {
            excelReader.finish();
            CusNumberDataFormatterUtils.removeThreadLocalCache();
        }
    }

}
