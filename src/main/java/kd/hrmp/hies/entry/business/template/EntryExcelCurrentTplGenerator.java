/*
 * Writes an entry's rows into a workbook in the layout the import reads: row 0 the captions, row 1
 * "entry name##entry key" at the first column, row 3 the column keys, the start row the captions
 * again, and one row per entry row after it. Each cell holds the text the import turns back into
 * the value: the row id, base data in its column's format, a combo's shown name, a date as
 * yyyy-MM-dd (with the time when it has one), a number's plain digits. The workbook is then stored
 * in the file store.
 */
package kd.hrmp.hies.entry.business.template;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.KeyValue;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.IFormView;
import kd.bos.permission.api.HasPermOrgResult;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hies.common.util.ImportFileUtil;
import kd.hr.hies.common.util.MethodUtil;
import kd.hrmp.hies.entry.business.ExportEntryDataHelper;
import kd.hrmp.hies.entry.common.util.EntryExportUtil;
import kd.hrmp.hies.entry.core.init.EntryExportContext;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * Build with the constructor, then call the setters. writeHead creates the sheet, so it must run
 * before writeData or save; genExportExcel does all three in order.
 */
public class EntryExcelCurrentTplGenerator {

    /**
     * A streaming workbook, written out in one go by save.
     */
    private final SXSSFWorkbook wb = new SXSSFWorkbook();
    private final String entryName;
    private final List<KeyValue> captions;
    // 字段名称行的行号（从0开始），数据从下一行开始
    private final int startRowNum;
    // 是否导出数据，否则只有表头
    private final boolean exportData;
    private final String entityId;
    private final String downLoadFileName;
    private final IFormView formView;
    private final String appId;
    /**
     * Supplies the sheet name and the template type; writeHead and genExportExcel use it without a
     * null check.
     */
    private EntryExportContext entryExpStarter;
    /**
     * Applied only to the two caption rows, not to the key row or data.
     */
    private CellStyle exportSheetStyle;
    /**
     * Used for the row-1 marker, for reading entry rows and for spotting the "<entryKey>_id"
     * column.
     */
    private String entryKey;
    private Map<String, Object> mapParam;
    private HasPermOrgResult hasPermOrg;
    /**
     * Stays null until writeHead runs.
     */
    private Sheet sheet;

    public EntryExcelCurrentTplGenerator(String entryName, List<KeyValue> captions, int startRowNum, boolean exportData,
                                         String entityId, String downLoadFileName, IFormView formView, String appId) {
        this.entryName = entryName;
        this.captions = captions;
        this.startRowNum = startRowNum;
        this.exportData = exportData;
        this.entityId = entityId;
        this.downLoadFileName = downLoadFileName;
        this.formView = formView;
        this.appId = appId;
    }

    public SXSSFWorkbook getWb() {
        return wb;
    }

    public void setEntryExpStarter(EntryExportContext entryExpStarter) {
        this.entryExpStarter = entryExpStarter;
    }

    public void setExportSheetStyle(CellStyle exportSheetStyle) {
        this.exportSheetStyle = exportSheetStyle;
    }

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    public void setMapParam(Map<String, Object> mapParam) {
        this.mapParam = mapParam;
    }

    public void setHasPermOrg(HasPermOrgResult hasPermOrg) {
        this.hasPermOrg = hasPermOrg;
    }

    /**
     * 写表头和分录数据并上传，返回 url 和导出行数 total。
     */
    public Map<String, Object> genExportExcel(String entryKey, Map<String, Object> pageParams, IFormView formView) throws IOException {
        // Replaces any key set through setEntryKey before the header is written.
        this.entryKey = entryKey;
        writeHead();
        Map<String, Object> result = new HashMap<>(2);
        // When exportData is false, only the header is written and total is 0.
        result.put("total", exportData ? writeData() : 0);
        // An explicit download name wins; otherwise the name comes from the template type, sheet
        // name and form caption, with !exportData telling getExptFileName the file holds the
        // header only.
        String fileName = HRStringUtils.isNotEmpty(downLoadFileName) ? downLoadFileName : EntryExportUtil.getExptFileName(
                entryExpStarter.getTplType(), sheet.getSheetName(), formView.getModel().getDataEntityType().getDisplayName().getLocaleValue(),
                null, null, !exportData);
        result.put("url", save(fileName + ".xlsx"));
        return result;
    }

    public void writeHead() {
        // The context's sheet name wins over the entry name when it is not empty.
        sheet = wb.createSheet(HRStringUtils.isNotEmpty(entryExpStarter.getSheetName()) ? entryExpStarter.getSheetName() : entryName);
        Row head = sheet.createRow(0);
        // Row 1, column 0, holds "<entry name>##<entry key>". Row 2 is never created and stays
        // empty.
        sheet.createRow(1).createCell(0).setCellValue(entryName + "##" + entryKey);
        Row keys = sheet.createRow(3);
        Row names = sheet.createRow(startRowNum);
        // Each column writes its caption to rows 0 and startRowNum and its key to row 3; only the
        // caption rows get the style.
        for (int column = 0; column < captions.size(); column++) {
            // String.valueOf turns a null caption into the text "null" rather than failing.
            String caption = String.valueOf(captions.get(column).getValue());
            head.createCell(column).setCellValue(caption);
            keys.createCell(column).setCellValue(captions.get(column).getKey());
            names.createCell(column).setCellValue(caption);
            head.getCell(column).setCellStyle(exportSheetStyle);
            names.getCell(column).setCellStyle(exportSheetStyle);
        }
    }

    /**
     * 写分录的每一行，返回写入的行数。
     */
    public int writeData() {
        Map<String, IDataEntityProperty> fields = ExportEntryDataHelper.getEntryAllField(formView, entryKey);
        // Pre-incrementing puts the first data row at startRowNum + 1. With startRowNum 4 and
        // three entry rows, rows 5 to 7 are written, rowIndex ends at 7, and 7 − 4 = 3 is
        // returned. An empty entry returns 0.
        int rowIndex = startRowNum;
        for (DynamicObject entryRow : formView.getModel().getEntryEntity(entryKey)) {
            Row row = sheet.createRow(++rowIndex);
            for (int column = 0; column < captions.size(); column++) {
                String text = getCellText(entryRow, captions.get(column).getKey(), fields);
                // A null text leaves the cell absent, so it reads back as blank.
                if (text != null) {
                    row.createCell(column).setCellValue(text);
                }
            }
        }
        return rowIndex - startRowNum;
    }

    public String save(String fileName) throws IOException {
        // The workbook's write method is handed over as the writer, and the store's address is
        // returned.
        return ImportFileUtil.upload(fileName, wb::write);
    }

    private String getCellText(DynamicObject entryRow, String columnKey, Map<String, IDataEntityProperty> fields) {
        // The id column is matched before the key is split, because "<entryKey>_id" has no dot.
        if (columnKey.equals(entryKey + "_id")) {
            return entryRow.getString("id");
        }
        String fieldKey = MethodUtil.getLevelOneKey(columnKey);
        // Everything after the first dot is the sub-key: "dept.number" gives "number", while
        // "dept" gives null, which selects the number##name form.
        String subKey = columnKey.contains(".") ? columnKey.substring(columnKey.indexOf('.') + 1) : null;
        Object value = entryRow.get(fieldKey);
        // Multi-select values are formatted item by item and joined with commas, matching the
        // comma split the combo import uses.
        if (value instanceof Collection) {
            return ((Collection<?>) value).stream().map(item -> getValueText(item, subKey, fields.get(fieldKey)))
                    .collect(Collectors.joining(","));
        }
        return getValueText(value, subKey, fields.get(fieldKey));
    }

    private String getValueText(Object value, String subKey, IDataEntityProperty property) {
        if (value == null) {
            return null;
        } else if (value instanceof DynamicObject) {
            DynamicObject basedata = (DynamicObject) value;
            // With a sub-key, the record's own property of that name is written, such as its
            // number, name or id.
            if (subKey != null) {
                return basedata.getString(subKey);
            }
            // Without a sub-key, the record's main number and name properties are looked up by its
            // entity name, giving for example "D01##Sales".
            Map<String, Object> mainProp = MethodUtil.getHRPersonMainProp(basedata.getDataEntityType().getName());
            return basedata.getString((String) mainProp.get("number")) + "##" + basedata.getString((String) mainProp.get("name"));
        } else if (value instanceof Date) {
            // A time of exactly 00:00:00 in the default time zone is written as a date only; any
            // other time keeps the full timestamp.
            boolean midnight = new SimpleDateFormat("HH:mm:ss").format(value).equals("00:00:00");
            return new SimpleDateFormat(midnight ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss").format(value);
        } else if (value instanceof BigDecimal) {
            // toPlainString avoids exponent notation: a BigDecimal of 1E+3 is written as "1000".
            return ((BigDecimal) value).toPlainString();
        } else if (property instanceof ComboProp) {
            Map<String, String> names = ((ComboProp) property).getComboItems().stream()
                    .collect(Collectors.toMap(item -> item.getValue(), item -> item.getName().getLocaleValue()));
            return Arrays.stream(value.toString().split(",")).map(names::get).collect(Collectors.joining(","));
        }
        return value.toString();
    }
}
