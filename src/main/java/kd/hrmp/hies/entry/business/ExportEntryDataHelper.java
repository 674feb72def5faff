/*
 * Reads what an entry's import and export need from the form: the entry's fields, the number and
 * name properties of its base-data fields, its caption, and the column key and caption of each
 * field as the workbook carries them.
 */
package kd.hrmp.hies.entry.business;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.KeyValue;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.RefBillProp;
import kd.bos.form.IFormView;
import kd.bos.lang.Lang;
import kd.hr.hies.common.util.MethodUtil;

/**
 * Keeps no state, so its methods can be called in any order. The column keys built here feed both
 * the current-layout header (getExpHeader) and the configured-template header in
 * EntryExcelCfgTplGenerator. Changing the key format therefore changes both exports.
 */
public class ExportEntryDataHelper {

    /**
     * 分录基础资料字段 -> {number: 编码属性, name: 名称属性}
     */
    public static Map<String, Map<String, Object>> getEntryBdMainProp(IFormView view, String entryKey) {
        // A HashMap, so field order is lost; callers only look fields up by name.
        Map<String, Map<String, Object>> result = new HashMap<>();
        getEntryAllField(view, entryKey).values().forEach(prop -> {
            // RefBillProp fields are left out even though getBaseEntityId resolves them, so a
            // bill-reference field gets no entry here and getColumnKey treats it as a plain field.
            if (prop instanceof BasedataProp || prop instanceof MulBasedataProp) {
                // The inner map is keyed by format ("number", "name"), and its values are the
                // property names on the referenced entity; getColumnKey and getValueText read it
                // by those keys.
                result.put(prop.getName(), MethodUtil.getHRPersonMainProp(getBaseEntityId(prop)));
            }
        });
        return result;
    }

    /**
     * 分录的全部字段，按元数据中的顺序。
     */
    public static Map<String, IDataEntityProperty> getEntryAllField(IFormView view, String entryKey) {
        // A LinkedHashMap keeps the metadata order, which becomes the column order in
        // getExpHeader.
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        // If entryKey is not an entity of the form, get returns null and this line throws a
        // NullPointerException.
        view.getModel().getDataEntityType().getAllEntities().get(entryKey).getProperties()
                .forEach(prop -> fields.put(prop.getName(), prop));
        return fields;
    }

    /**
     * 当前布局导出的表头：分录每个字段的列标识和名称，基础资料按其导出格式。
     */
    public static List<KeyValue> getExpHeader(Map<String, Object> pageParams, IFormView view, String defaultBaseinfoformat,
                                              Map<String, String> f7formatCfg) {
        String entryKey = (String) pageParams.get("entryKey");
        // Built once before the loop, so each field's base-data check is one map lookup.
        Map<String, Map<String, Object>> mainProps = getEntryBdMainProp(view, entryKey);
        List<KeyValue> header = new ArrayList<>();
        // A per-field entry in f7formatCfg wins over the default format. For fields that are not
        // base data, mainProps.get returns null, so the format is ignored. The caption falls back
        // to the field name when the field has no display name.
        getEntryAllField(view, entryKey).values().forEach(prop -> header.add(new KeyValue(
                getColumnKey(entryKey, prop, prop.getName(), f7formatCfg.getOrDefault(prop.getName(), defaultBaseinfoformat), mainProps.get(prop.getName())),
                prop.getDisplayName() == null ? prop.getName() : prop.getDisplayName().getLocaleValue())));
        return header;
    }

    /**
     * 字段在工作簿中的列标识：分录id为 entryKey_id；基础资料按格式为 field.编码属性、field.名称属性、field.id，
     * number_name 为 field；多语言文本为 field.当前语言；其余为字段标识。
     */
    public static String getColumnKey(String entryKey, IDataEntityProperty prop, String fieldNumber, String baseDataFormat,
                                      Map<String, Object> mainProp) {
        // Both "id" and "entryKey.id" become "<entryKey>_id"; for entryKey "entryentity" that is
        // "entryentity_id". This is the exact key getCellText checks before writing the row id.
        if ("id".equals(fieldNumber) || (entryKey + ".id").equals(fieldNumber)) {
            return entryKey + "_id";
        }
        // A non-null mainProp is what marks base data. For a field "dept" with mainProp
        // {number:"number", name:"name"}, format "number" gives "dept.number". A format missing
        // from the map, such as "id", is appended as given ("dept.id"). "number_name" in any
        // letter case gives just "dept", which the generator writes as number##name.
        if (mainProp != null) {
            return "number_name".equalsIgnoreCase(baseDataFormat) ? fieldNumber
                    : fieldNumber + '.' + mainProp.getOrDefault(baseDataFormat, baseDataFormat);
        }
        // The current language's text form is appended after a dot, so the column reads one
        // language of the multi-language text.
        return prop instanceof MuliLangTextProp ? fieldNumber + '.' + Lang.get() : fieldNumber;
    }

    /**
     * 分录的名称。
     */
    public static String getEntryName(String entryKey, IDataModel model) {
        // Fails with a NullPointerException when entryKey is not an entity of the model's type.
        return model.getDataEntityType().getAllEntities().get(entryKey).getDisplayName().getLocaleValue();
    }

    /**
     * 基础资料、多选基础资料或单据引用字段所引用的实体，其他字段为null。
     */
    public static String getBaseEntityId(IDataEntityProperty prop) {
        // Any property that is not one of the three types gives null. ImportService relies on that
        // null to tell base data from other fields.
        if (prop instanceof BasedataProp) {
            return ((BasedataProp) prop).getBaseEntityId();
        } else if (prop instanceof MulBasedataProp) {
            return ((MulBasedataProp) prop).getBaseEntityId();
        }
        return prop instanceof RefBillProp ? ((RefBillProp) prop).getBaseEntityId() : null;
    }
}
