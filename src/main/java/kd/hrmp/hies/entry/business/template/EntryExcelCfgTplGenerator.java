/*
 * Export through a configured template: the template's imported field rows decide the columns and
 * their captions, base data in the format EntryExportUtil picks for the field, and the rows are
 * those of the page's view. The workbook is written by an EntryExcelCurrentTplGenerator, kept in
 * mapParam under "generator" between the three steps.
 */
package kd.hrmp.hies.entry.business.template;

import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.KeyValue;
import kd.bos.form.IFormView;
import kd.hr.hies.common.util.ExcelStyleUtil;
import kd.hr.hies.common.util.MethodUtil;
import kd.hrmp.hies.entry.business.ExportEntryDataHelper;
import kd.hrmp.hies.entry.common.util.EntryExportUtil;
import kd.hrmp.hies.entry.core.init.EntryExportContext;

import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * The three static steps run in order. getSXSSFWorkbook stores the generator in mapParam under
 * "generator". writeData and saveAndUploadFile read it back, so calling either before the first
 * step fails on a null generator.
 */
public class EntryExcelCfgTplGenerator {

    /**
     * 按模板建工作簿并写表头。
     */
    public static SXSSFWorkbook getSXSSFWorkbook(DynamicObject tpl, Map<String, Object> mapParam) {
        // mapParam must already carry "exportContext" and "pageId"; both are cast without checks.
        EntryExportContext exportContext = (EntryExportContext) mapParam.get("exportContext");
        // The rows written later come from this view's model, so the export reflects the page's
        // current entry data.
        IFormView view = MethodUtil.initFormView((String) mapParam.get("pageId"));
        String entryKey = exportContext.getEntryKey();
        Map<String, IDataEntityProperty> fields = ExportEntryDataHelper.getEntryAllField(view, entryKey);
        Map<String, Map<String, Object>> mainProps = ExportEntryDataHelper.getEntryBdMainProp(view, entryKey);
        List<KeyValue> captions = new ArrayList<>();
        // Only template rows flagged both isfield and isimport become columns, in template order.
        tpl.getDynamicObjectCollection("tpltreeentryentity").stream()
                .filter(row -> row.getBoolean("isfield") && row.getBoolean("isimport")).forEach(row -> {
                    String fieldNumber = row.getString("fieldnumber");
                    // A format is fetched only for base-data fields. If a template field number is
                    // not in the entry, fields.get yields null, and getColumnKey then returns the
                    // bare field number.
                    String format = mainProps.containsKey(fieldNumber) ? EntryExportUtil.getF7ExptBaseDataFormat(exportContext, fieldNumber) : null;
                    captions.add(new KeyValue(ExportEntryDataHelper.getColumnKey(entryKey, fields.get(fieldNumber), fieldNumber, format,
                            mainProps.get(fieldNumber)), row.getString("fieldname")));
                });
        // Captions start at row 4 and data is exported. The file name is null because
        // saveAndUploadFile supplies its own name.
        EntryExcelCurrentTplGenerator generator = new EntryExcelCurrentTplGenerator(ExportEntryDataHelper.getEntryName(entryKey, view.getModel()),
                captions, 4, true, exportContext.getEntityId(), null, view, exportContext.getAppId());
        // These setters must run before writeHead, which reads the context's sheet name, the entry
        // key and the cell style.
        generator.setEntryExpStarter(exportContext);
        generator.setEntryKey(entryKey);
        generator.setMapParam(mapParam);
        generator.setExportSheetStyle(ExcelStyleUtil.getGlobalSheetStyle(Sets.newHashSet(exportContext.getEntityId()), generator.getWb()));
        generator.writeHead();
        mapParam.put("generator", generator);
        return generator.getWb();
    }

    /**
     * 写入页面分录的数据，行数放入 total。
     */
    public static void writeData(SXSSFWorkbook wb, Map<String, Object> mapParam) {
        // The count writeData returns is stored so the caller can read it as "total".
        mapParam.put("total", ((EntryExcelCurrentTplGenerator) mapParam.get("generator")).writeData());
    }

    /**
     * 以模板名称和日期命名并上传，返回地址。
     */
    public static String saveAndUploadFile(SXSSFWorkbook wb, DynamicObject tpl, Map<String, Object> mapParam) throws IOException {
        EntryExportContext exportContext = (EntryExportContext) mapParam.get("exportContext");
        // The name is built from the sheet name, entity id, template name and template id; ".xlsx"
        // is appended below.
        String fileName = EntryExportUtil.getExptFileName("config", exportContext.getSheetName(), exportContext.getEntityId(),
                tpl.getString("name"), tpl.getString("id"), false);
        return ((EntryExcelCurrentTplGenerator) mapParam.get("generator")).save(fileName + ".xlsx");
    }
}
