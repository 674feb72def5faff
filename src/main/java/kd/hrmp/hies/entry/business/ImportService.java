/*
 * Writes the values of one imported row into the form's entry: a new row for addRow, the matched
 * existing rows for updateRow. Base data goes in as the record of its matched id, combo values as
 * the stored value of the shown name, multi-language text in the current language; a cell that
 * held the set-null marker clears its field. The row id and keys that are not entry fields are not
 * written.
 */
package kd.hrmp.hies.entry.business;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.lang.Lang;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hrmp.hies.entry.core.init.EntryImportContext;

public class ImportService {

    public static void addRow(JSONObject importData, ImportBillData billData, Map<String, Map<String, Object>> comboItems,
                              EntryImportContext importContext) {
        IDataModel model = importContext.getFormView().getModel();
        int row = model.createNewEntryRow(importContext.getEntryKey());
        setRowValues(model.getEntryRowEntity(importContext.getEntryKey(), row), importData, comboItems, importContext);
    }

    public static void updateRow(List<DynamicObject> rows, JSONObject importData, EntryImportContext importContext,
                                 ImportBillData billData, Map<String, Map<String, Object>> comboItems) {
        rows.forEach(row -> setRowValues(row, importData, comboItems, importContext));
    }

    private static void setRowValues(DynamicObject row, JSONObject importData, Map<String, Map<String, Object>> comboItems,
                                     EntryImportContext importContext) {
        importData.forEach((key, value) -> {
            IDataEntityProperty prop = importContext.getEntryAllFields().get(key);
            if (prop != null && !"id".equals(key)) {
                row.set(key, value == null ? null : toFieldValue(prop, value, comboItems.get(key)));
            }
        });
    }

    private static Object toFieldValue(IDataEntityProperty prop, Object value, Map<String, Object> comboItems) {
        String baseEntity = ExportEntryDataHelper.getBaseEntityId(prop);
        if (prop instanceof MulBasedataProp) {
            DynamicObjectCollection records = new DynamicObjectCollection();
            ((JSONArray) value).forEach(item -> records.add(BusinessDataServiceHelper.loadSingle(((JSONObject) item).get("id"), baseEntity)));
            return records;
        } else if (baseEntity != null) {
            return BusinessDataServiceHelper.loadSingle(((JSONObject) value).get("id"), baseEntity);
        } else if (prop instanceof ComboProp) {
            // 多选下拉的名称以逗号分隔，例如 "A,B" 存为 "1,2"
            return Arrays.stream(value.toString().split("[,，]"))
                    .map(name -> String.valueOf(comboItems.get(name.trim()))).collect(Collectors.joining(","));
        } else if (prop instanceof MuliLangTextProp && value instanceof JSONObject) {
            return new LocaleString(((JSONObject) value).getString(Lang.get().toString()));
        }
        return value;
    }
}
