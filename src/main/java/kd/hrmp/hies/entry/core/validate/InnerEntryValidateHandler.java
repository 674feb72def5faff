/*
 * Base of the built-in validators: they take the batch's shared parameters from the manager, stand
 * at REPLACE in the handler order (after BEFORE handlers, before AFTER ones), and name cells by the
 * column letter and caption the parser recorded for each field key.
 */
package kd.hrmp.hies.entry.core.validate;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.hr.impt.common.enu.ValidatorOrderEnum;

/**
 * 内置校验器基类
 */
public abstract class InnerEntryValidateHandler extends AbstractEntryValidateHandler {

    /**
     * Supplied through setCustomParams; getCellIndex and getCellName read through it for any
     * non-null key, so it has to be set before validate runs.
     */
    private EntryDataValidateParams dataValidateParams;

    public void setCustomParams(EntryDataValidateParams dataValidateParams) {
        this.dataValidateParams = dataValidateParams;
    }

    public EntryDataValidateParams getDataValidateParams() {
        return dataValidateParams;
    }

    @Override
    public ValidatorOrderEnum setValidatorRole() {
        // Every built-in validator takes the REPLACE slot; a plug-in handler chooses its own role
        // instead.
        return ValidatorOrderEnum.REPLACE;
    }

    /**
     * 字段所在列的字母，文件中没有该字段时为null。
     */
    protected String getCellIndex(String fieldKey) {
        return fieldKey == null ? null : dataValidateParams.getCellIndexOfEntities().get(fieldKey);
    }

    /**
     * 列字母对应的字段名称。
     */
    protected String getCellName(String cellIndex) {
        return cellIndex == null ? null : dataValidateParams.getCellNameIndexOfEntities().get(cellIndex);
    }

    /**
     * 错误信息中查找基础资料所用的值：按导入格式取编码、名称、编码##名称或id，再附上附加唯一属性在行中的值，
     * 例如 "A01" 或 "A01,org=100"。
     */
    protected String getPutWhereKey(JSONObject basedata, String baseDataFormat, Map<String, Object> fieldMainPropName,
                                    JSONObject billData, String[] extUniqueVals, Map<String, String> extUniqueValFieldMap) {
        // Without a property map the literal keys "number" and "name" are read; with one, the keys
        // are whatever the map holds under "number" and "name".
        String number = fieldMainPropName == null ? "number" : (String) fieldMainPropName.get("number");
        String name = fieldMainPropName == null ? "name" : (String) fieldMainPropName.get("name");
        StringBuilder key = new StringBuilder();
        // The format is matched ignoring case, and any other value, null included, falls through
        // to the number branch.
        if ("id".equalsIgnoreCase(baseDataFormat)) {
            key.append(basedata.getString("id"));
        } else if ("name".equalsIgnoreCase(baseDataFormat)) {
            key.append(basedata.getString(name));
        } else if ("number_name".equalsIgnoreCase(baseDataFormat)) {
            // With number A01 and name 销售部 this builds "A01##销售部".
            key.append(basedata.getString(number)).append("##").append(basedata.getString(name));
        } else {
            key.append(basedata.getString(number));
        }
        // Each extra unique property adds ",prop=value", where the value comes from the row under
        // the mapped field key, or under the property name when it is unmapped; with ["org"], no
        // mapping and org 100 in a row, "A01" becomes "A01,org=100". A missing value appends
        // "null".
        if (extUniqueVals != null) {
            for (String prop : extUniqueVals) {
                key.append(',').append(prop).append('=').append(getRowValue(billData, extUniqueValFieldMap.getOrDefault(prop, prop)));
            }
        }
        return key.toString();
    }

    /**
     * 单据中任一实体行里该字段的值。
     */
    protected Object getRowValue(JSONObject billData, String fieldKey) {
        // Every value of the bill is treated as an entity-row JSONObject; when several rows hold
        // the field, which one is returned follows the map's iteration order.
        return billData.values().stream().map(row -> ((JSONObject) row).get(fieldKey))
                .filter(java.util.Objects::nonNull).findFirst().orElse(null);
    }
}
