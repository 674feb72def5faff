/*
 * Writes the error report of an import: the imported sheet again, with an error column first that
 * holds each bad row's messages from the import log. The head row takes the entry's captions and
 * the field-name row the names the parser read, both placed by the column letters the messages
 * use; merged cells are kept. The report is stored in the file store, its address is put under
 * the task's cache path as reportUrl, and the local temp file of the import is removed.
 */
package kd.hrmp.hies.entry.core.parse;

import com.alibaba.excel.EasyExcel;
import com.alibaba.excel.context.AnalysisContext;
import com.alibaba.excel.event.AnalysisEventListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.entity.datamodel.KeyValue;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hies.common.constant.ImportCacheKeyType;
import kd.hr.hies.common.util.ImportFileUtil;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.impt.core.parse.ExcelCusConverter;
import kd.hrmp.hies.entry.core.init.EntryImportContext;
import kd.hrmp.hies.entry.core.init.EntryImportStarter;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class EntryReporter {

    private static final Log LOGGER = LogFactory.getLog(EntryReporter.class);

    private final EntryImportStarter importStarter;

    public EntryReporter(EntryImportStarter importStarter) {
        this.importStarter = importStarter;
    }

    /**
     * Works in this order: copy the sheet, write captions, write field names, write error
     * messages, restore merges, then upload. Later steps overwrite cells written by earlier ones
     * at the same position.
     */
    public void genReport() {
        EntryImportContext importContext = importStarter.getImportContext();
        // 原文件已有错误列时覆盖它，否则其余列右移一列
        int shift = importContext.isHasErrorRow() ? 0 : 1;
        try (XSSFWorkbook workbook = new XSSFWorkbook()) {
            Sheet sheet = workbook.createSheet(importContext.getSheetName());
            // Each column moves right by shift. With shift 1, column 0 goes to B and A is left
            // free. With shift 0, source column 0 (the old error column) is dropped by the > 0
            // test, so old errors are not copied. Null texts make no cell.
            readSheet(importContext).forEach((rowIndex, cells) -> {
                Row row = sheet.createRow(rowIndex);
                cells.forEach((column, text) -> {
                    if (column + shift > 0 && text != null) {
                        row.createCell(column + shift).setCellValue(text);
                    }
                });
            });
            // A caption goes to row 0 at the letter stored for its key. When that key has no
            // letter, setCell ignores the caption.
            List<KeyValue> captions = importContext.getCaptions();
            if (captions != null) {
                captions.forEach(caption -> setCell(sheet, 0, importContext.getCellIndexOfEntities().get(caption.getKey()),
                        String.valueOf(caption.getValue())));
            }
            // The names are written one row above startRowNum. If startRowNum is 0, the row index
            // is -1 and setCell skips the write.
            importContext.getCellNameIndexOfEntities().forEach((cellIndex, name) ->
                    setCell(sheet, importContext.getStartRowNum() - 1, cellIndex, name));
            // 错误行号为Excel行号，从1开始
            Map<Integer, List<String>> errors = new TreeMap<>();
            // Messages for the same Excel row from different groups in the log are merged into one
            // list. The TreeMap then writes the rows in ascending order.
            importContext.getImportLog().getRowErrors().values().forEach(rows -> rows.forEach((rowNum, rowLog) ->
                    errors.computeIfAbsent(rowNum, key -> new ArrayList<>()).addAll(rowLog.getErrors())));
            // The 1-based Excel row becomes a 0-based POI index: Excel row 5 is written at index 4
            // in column A. The messages are joined with a full-width semicolon.
            errors.forEach((rowNum, messages) -> setCell(sheet, rowNum - 1, "A", String.join("；", messages)));
            // Merged ranges move by the same shift as the copied cells. For example, "B2:C2" spans
            // columns 1..2 and, with shift 1, becomes 2..3, which is C2:D2.
            for (String range : importContext.getMergeCellList().getOrDefault(importContext.getSheetName(), new ArrayList<>())) {
                CellRangeAddress merged = CellRangeAddress.valueOf(range);
                sheet.addMergedRegion(new CellRangeAddress(merged.getFirstRow(), merged.getLastRow(),
                        merged.getFirstColumn() + shift, merged.getLastColumn() + shift));
            }
            // workbook::write streams the finished workbook into the upload, and the stored name
            // gets the error_ prefix.
            String url = ImportFileUtil.upload("error_" + importContext.getFileName(), workbook::write);
            HRAppCache.get("hies").put(MethodUtil.getTaskCachePath(importContext.getTaskid(), ImportCacheKeyType.IMPORT, "reportUrl"), url);
            // The local file was read earlier by readSheet, so it can be removed only now. If an
            // IOException occurs, this line is not reached.
            ImportFileUtil.deleteLocalTempFile(importContext.getFileLocalPath());
        } catch (IOException e) {
            LOGGER.error("EntryReporter.genReport error:", e);
            throw new KDBizException(new ErrorCode("hies.report", "EntryReporter.genReport failed."), e);
        }
    }

    /**
     * 导入的sheet，行号 -> 列号 -> 文本，空行不在其中。
     */
    private Map<Integer, Map<Integer, String>> readSheet(EntryImportContext importContext) {
        Map<Integer, Map<Integer, String>> rows = new TreeMap<>();
        // With headRowNumber(0), EasyExcel passes every row to invoke, head rows included, and the
        // shared ExcelCusConverter is registered for reading cells.
        EasyExcel.read(new File(importContext.getFileLocalPath()), new AnalysisEventListener<Map<Integer, String>>() {
            @Override
            public void invoke(Map<Integer, String> row, AnalysisContext context) {
                // Rows are keyed by the 0-based index EasyExcel reports, so every copied row keeps
                // its position. A blank row simply leaves a gap in the keys.
                rows.put(context.readRowHolder().getRowIndex(), row);
            }

            @Override
            public void doAfterAllAnalysed(AnalysisContext context) {
                // 全部行已在invoke中收集
            }
        }).registerConverter(new ExcelCusConverter()).headRowNumber(0).sheet(importContext.getSheetName()).doRead();
        return rows;
    }

    private void setCell(Sheet sheet, int rowIndex, String cellIndex, String text) {
        // This guard lets callers pass lookups that may have no letter, and rows computed below
        // zero, without any checks of their own.
        if (cellIndex == null || rowIndex < 0) {
            return;
        }
        // An existing row is reused so that the cells already copied into it are kept alongside
        // the new one.
        Row row = sheet.getRow(rowIndex) == null ? sheet.createRow(rowIndex) : sheet.getRow(rowIndex);
        // The column letter becomes a 0-based index, "A" to 0 and "C" to 2. Any cell already at
        // that index is replaced.
        row.createCell(CellReference.convertColStringToIndex(cellIndex)).setCellValue(text);
    }
}
