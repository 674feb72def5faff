/*
 * Test helpers around the demo: edit a copy of a workbook, read a workbook back as text, and read a
 * task's cache entries.
 */
package demo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;

import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hies.common.constant.ImportCacheKeyType;
import kd.hr.hies.common.util.MethodUtil;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

public final class Sheets {

    /** A copy of the workbook with its first sheet changed by the editor. */
    public static Path edit(Path source, Consumer<Sheet> editor) throws IOException {
        Path target = Files.createTempFile("hies_test", ".xlsx");
        try (InputStream in = Files.newInputStream(source); Workbook workbook = WorkbookFactory.create(in);
             OutputStream out = Files.newOutputStream(target)) {
            editor.accept(workbook.getSheetAt(0));
            workbook.write(out);
        }
        return target;
    }

    /** Writes the cells, separated by "|", into the row; empty ones leave the cell as it is. */
    public static void row(Sheet sheet, int rowIndex, String cells) {
        Row row = sheet.getRow(rowIndex) == null ? sheet.createRow(rowIndex) : sheet.getRow(rowIndex);
        String[] texts = cells.split("\\|", -1);
        for (int column = 0; column < texts.length; column++) {
            if (!texts[column].isEmpty()) {
                if (row.getCell(column) != null) {
                    row.removeCell(row.getCell(column));
                }
                row.createCell(column).setCellValue(texts[column]);
            }
        }
    }

    /** Appends the rows after the last row. */
    public static Consumer<Sheet> append(String... rows) {
        return sheet -> {
            for (String row : rows) {
                row(sheet, sheet.getLastRowNum() + 1, row);
            }
        };
    }

    /** Row index to column index to text, of the first sheet. */
    public static Map<Integer, Map<Integer, String>> read(Path file) throws IOException {
        Map<Integer, Map<Integer, String>> rows = new TreeMap<>();
        try (InputStream in = Files.newInputStream(file); Workbook workbook = WorkbookFactory.create(in)) {
            for (Row row : workbook.getSheetAt(0)) {
                for (Cell cell : row) {
                    rows.computeIfAbsent(row.getRowNum(), k -> new TreeMap<>()).put(cell.getColumnIndex(), new DataFormatter().formatCellValue(cell));
                }
            }
        }
        return rows;
    }

    /** The task's error report, read as above. */
    public static Map<Integer, Map<Integer, String>> report(String taskId) throws IOException {
        return read(Path.of((String) cache(taskId, "reportUrl")));
    }

    public static Object cache(String taskId, String key) {
        return HRAppCache.get("hies").get(MethodUtil.getTaskCachePath(taskId, ImportCacheKeyType.IMPORT, key), Object.class);
    }
}
