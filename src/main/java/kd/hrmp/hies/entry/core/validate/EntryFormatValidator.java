/*
 * Checks the format of every non-null field value in each imported bill and writes one row error
 * per failing cell. validate looks up the entity metadata once, then iterateProp walks each
 * entity's properties over its row JSON. Each property goes to exactly one of three checks: phone
 * format, email format, or the general format check. Only when the general check passes does the
 * value-range check run, and only general-check fields go on to the text-length and combo checks.
 * Every error names the cell through getCellIndex/getCellName, and long values are cut by
 * optimizeTipsValue.
 */
package kd.hrmp.hies.entry.core.validate;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.core.validate.helper.DataValidateServiceHelper;
import kd.hr.impt.core.validate.util.ValidatorUtils;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 名称：格式校验<br>
 */
public final class EntryFormatValidator extends InnerEntryValidateHandler {
    /**
     * Holds no state that is read back between calls here; it exists only because formatValidate
     * is called on an instance rather than statically.
     */
    private ValidatorUtils validatorUtils = new ValidatorUtils();

    /**
     * Returns without logging on a null or empty list. The metadata from the first bill is used
     * for every bill in the batch.
     */
    @Override
    public void validate(List<ImportBillData> billDataList, ImportLog importLog) {
        if (billDataList == null || billDataList.size() == 0) {
            return;
        }
        // Assumes every bill in the list shares the first bill's main entity.
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(billDataList.get(0).getMainEntityId());
        Map<String, EntityType> allEntities = entityType.getAllEntities();
        Map<String, String> marksMap = getDataValidateParams().getMarksMap();
        for (ImportBillData billData : billDataList) {
            // Each key in a bill's data is an entity key of that main entity, and its value is
            // that entity's row JSON; a key with no matching entity would fail at getProperties.
            billData.getData().forEach((key, value) -> iterateProp(importLog, billData,
                    allEntities.get(key).getProperties(), (JSONObject) value,marksMap));
        }
    }

    /**
     * Fields whose value is null are skipped entirely, so an empty cell never gets a format,
     * range, length or combo error here.
     */
    private void iterateProp(ImportLog importLog, ImportBillData billData, DataEntityPropertyCollection properties, JSONObject data, Map<String, String> marksMap) {
        for (IDataEntityProperty property : properties) {
            // 字段标识
            String fieldKey = MethodUtil.getLevelOneKey(property.getName());
            // The row is read by the full property name, while the ignore list is matched against
            // the level-one key from MethodUtil.
            Object keyValue = data.get(property.getName());
            if (Objects.isNull(keyValue)) {
                continue;
            }
            List<String> ignoreValidateField = getDataValidateParams().getIgnoreValidateField();
            if (CollectionUtils.isNotEmpty(ignoreValidateField) && ignoreValidateField.contains(fieldKey)) {
                continue;
            }
            // 拿到错误结果
            ArrayList<String> errorCollect = Lists.newArrayListWithCapacity(16);
            // Phone fields log only the first collected message (error type 1), rather than the
            // cell value.
            if (getDataValidateParams().getNeedFormatTelFields().contains(property.getName())) {
                // 校验手机号
                ValidatorUtils.checkTelFormat((String) keyValue, errorCollect, getDataValidateParams().getCountryToAreaCode());
                if (errorCollect.size() > 0) {
                    String cellIndex = getCellIndex(property.getName());
                    DataValidateServiceHelper.writeRowErrorLog(1, importLog, billData.getSheetName(),
                            billData.getStartIndex(), billData.getEndIndex(), billData.getStartIndex(), new Object[]{cellIndex, errorCollect.get(0)});
                }
                // This continue, like the one after the email branch, skips the length and combo
                // checks for phone and email fields.
                continue;
            } else if (getDataValidateParams().getNeedFormatEmailFields().contains(property.getName())) {
                // 电子邮件
                ValidatorUtils.checkEmailFormat((String) keyValue, errorCollect);
                if (errorCollect.size() > 0) {
                    String cellIndex = getCellIndex(property.getName());
                    DataValidateServiceHelper.writeRowErrorLog(2, importLog, billData.getSheetName(),
                            billData.getStartIndex(), billData.getEndIndex(), billData.getStartIndex(), new Object[]{cellIndex, getCellName(cellIndex), keyValue});
                }
                continue;
            } else {
                // Any message collected here logs error type 3 with the raw cell value.
                validatorUtils.formatValidate(data, errorCollect, property,marksMap);
                if (errorCollect.size() > 0) {
                    String cellIndex = getCellIndex(property.getName());
                    DataValidateServiceHelper.writeRowErrorLog(3, importLog, billData.getSheetName(),
                            billData.getStartIndex(), billData.getEndIndex(), billData.getStartIndex(), new Object[]{cellIndex, getCellName(cellIndex), keyValue});
                } else {
                    // 取值范围校验
                    checkFieldValueRange(data,billData, importLog, property, data.get(property.getName()), keyValue);
                }
            }
            // Reached only from the general-format branch, whether or not that check failed.
            checkTextFieldLength(importLog, billData, data, property, keyValue);
            checkMulComboField(importLog, billData, property, keyValue);
        }


    }
    /**
     * Accepts a value that is a single option name or a list of names separated by a comma;
     * anything that does not match logs error type 37. Properties that are not ComboProp, or that
     * have no combo items, are never checked.
     */
    private void checkMulComboField(ImportLog importLog,
                                    ImportBillData billData, IDataEntityProperty property, Object keyValue) {
        if(property instanceof ComboProp){
            Map<String,Object> items = new HashMap<>(16);
            ComboProp comboProp = (ComboProp) property;
            for (ValueMapItem item : comboProp.getComboItems()) {
                // Keyed by the option's display name in the current locale, so the cell must hold
                // names, not stored values. Two options with the same name keep the later value.
                items.put(item.getName().getLocaleValue(), item.getValue());
            }
            if(items.isEmpty()){
                return;
            }
            boolean isValidCombo=true;
            String comboVal = keyValue.toString();
            // The full-width comma is tested first, so a value containing both separators is split
            // only on the full-width one.
            if (comboVal.contains("，")){
                isValidCombo=ValidatorUtils.checkComboValue(items,comboVal,"，");
            }else if (comboVal.contains(",")){
                isValidCombo=ValidatorUtils.checkComboValue(items,comboVal,",");
            }else{
                Object returnVal= items.get(keyValue);
                // ObjectUtils.isEmpty is true for null and for an empty string, so an option whose
                // stored value is empty also counts as invalid.
                if(ObjectUtils.isEmpty(returnVal)){
                    isValidCombo=false;
                }
            }
            if(!isValidCombo){
                String cellIndex = getCellIndex(property.getName());
                DataValidateServiceHelper.writeRowErrorLog(37, importLog, billData.getSheetName(),
                        billData.getStartIndex(), billData.getEndIndex(), billData.getStartIndex(), new Object[]{cellIndex, getCellName(cellIndex), optimizeTipsValue(keyValue.toString())});
            }

        }
    }

    /**
     * Unlike the other checks, this one reports the row from the data's "$excelIndex" entry rather
     * than the bill's start index.
     */
    @ExcludeFromJacocoGeneratedReport
    private void checkFieldValueRange(JSONObject data,ImportBillData billData, ImportLog importLog,
                                      IDataEntityProperty property, Object value,Object oldValue) {
        if (Objects.isNull(value)) {
            return;
        }
        if (property instanceof DecimalProp) {
            // 数字类型取值范围校验
            if(!((DecimalProp)property).checkScope(value)){
                String cellIndex = getCellIndex(property.getName());
                DataValidateServiceHelper.writeRowErrorLog(25, importLog, billData.getSheetName(),
                        billData.getStartIndex(), billData.getEndIndex(), data.getIntValue("$excelIndex"), new Object[]{cellIndex, getCellName(cellIndex), optimizeTipsValue(value.toString()),
                            ((DecimalProp) property).getDataScope()});
                return;
            }
            // 小数点校验
            if(value != null){
                String valueTemp = String.valueOf(value);
                // For example, precision 10 and scale 2 give 8 integer digits and 2 decimal
                // digits.
                int integerPlaces =((DecimalProp)property).getPrecision()- ((DecimalProp)property).getScale();
                int decimalPlaces =((DecimalProp)property).getScale();
                // When both counts are zero, there is no digit limit to build a pattern from.
                if(integerPlaces==0&&decimalPlaces==0){
                    //无需校验
                    return;
                }else{
                    //科学计数法转为普通数字字符串
                    if(valueTemp.contains("E")){
                        valueTemp=new BigDecimal(valueTemp).toPlainString();
                    }
                    Pattern pattern;
                    // With 8 integer and 2 decimal places, "123.45" and "-123" match, but
                    // "123.456" fails on the third decimal digit. With scale 0 and precision 8,
                    // "123456789" fails.
                    if(decimalPlaces>0){
                        pattern = Pattern.compile("^[-+]?([0-9]{1,"+integerPlaces+"})[.]([0-9]{1,"+decimalPlaces+"})$"+"|^[-+]?[0-9]{1,"+integerPlaces+"}$");
                    }else{
                        pattern = Pattern.compile("^[-+]?[0-9]{1,"+integerPlaces+"}$");
                    }
                    Matcher matcher = pattern.matcher(valueTemp);
                    // A mismatch logs error type 28 with the allowed integer and decimal counts.
                    if(!matcher.matches()){
                        String cellIndex = getCellIndex(property.getName());
                        DataValidateServiceHelper.writeRowErrorLog(28, importLog, billData.getSheetName(),
                            billData.getStartIndex(), billData.getEndIndex(), data.getIntValue("$excelIndex"), new Object[]{cellIndex, getCellName(cellIndex), optimizeTipsValue(value.toString()),integerPlaces,decimalPlaces});
                    }

                }
            }

        }
        // Only Timestamp values are bounded; a date still held as another type is skipped.
        if (property instanceof DateTimeProp&& value instanceof Timestamp) {
            // 时间类型取值范围校验
            Timestamp max = Timestamp.valueOf("3000-01-01 00:00:00");
            // The bound is exclusive: a value equal to it fails too, and the message shows
            // oldValue rather than the parsed value.
            if (max.before((Timestamp) value) || max.equals(value)) {
                String cellIndex = getCellIndex(property.getName());
                DataValidateServiceHelper.writeRowErrorLog(36, importLog,billData.getSheetName(),
                             billData.getStartIndex(), billData.getEndIndex(),data.getIntValue("$excelIndex"), new Object[]{cellIndex, getCellName(cellIndex), optimizeTipsValue(oldValue.toString())});
            }
        }

    }

    /**
     * Length is counted in Java chars, and a value failing either bound logs error type 21 with
     * the range written as "[min,max]".
     */
    private void checkTextFieldLength(ImportLog importLog, ImportBillData billData, JSONObject data, IDataEntityProperty property, Object keyValue) {
        if(Objects.isNull(keyValue)){
            return;
        }
        // A text field whose name ends in "tag" and has both bounds at zero is exempt; any other
        // TextProp with a zero maximum fails on every non-empty value.
        if(property.getName().endsWith("tag")&&property instanceof TextProp&&((TextProp)property).getMaxLenth()==0&&((TextProp)property).getMinLenth()==0){
            return;
        }
        List<String> ignoreValidateField = getDataValidateParams().getIgnoreValidateField();
        if(property instanceof MuliLangTextProp){
            int maxLenth = ((TextProp) property).getMaxLenth();
            int minLenth = ((TextProp) property).getMinLenth();
            // Each language entry of a multilingual field is checked separately and reported
            // against the cell "field.languageKey". Null entries are skipped.
            data.getJSONObject(property.getName()).forEach((fieldKey,fieldValue)->{
                if(Objects.isNull(fieldValue)){
                    return;
                }
                if (fieldValue.toString().length() > maxLenth ||
                        fieldValue.toString().length() < minLenth) {
                    // Here the ignore list is matched against the language key's level-one key,
                    // not the property name.
                    if(CollectionUtils.isNotEmpty(ignoreValidateField) && ignoreValidateField.contains(MethodUtil.getLevelOneKey(fieldKey))){
                        return;
                    }
                    String cellIndex = getCellIndex(property.getName().concat(".").concat(fieldKey));
                    DataValidateServiceHelper.writeRowErrorLog(21, importLog, billData.getSheetName(),
                            billData.getStartIndex(), billData.getEndIndex(), billData.getStartIndex(), new Object[]{cellIndex, getCellName(cellIndex), optimizeTipsValue(fieldValue.toString()),"[".concat(String.valueOf(minLenth)).concat(",").concat(String.valueOf(maxLenth)).concat("]") });
                }
            });
        }else if(property instanceof TextProp){
            int maxLenth = ((TextProp) property).getMaxLenth();
            int minLenth = ((TextProp) property).getMinLenth();
            if (keyValue.toString().length() > maxLenth ||
                    keyValue.toString().length() < minLenth) {
                if(CollectionUtils.isNotEmpty(ignoreValidateField) && ignoreValidateField.contains(MethodUtil.getLevelOneKey(property.getName()))){
                    return;
                }
                String cellIndex = getCellIndex(property.getName());
                DataValidateServiceHelper.writeRowErrorLog(21, importLog, billData.getSheetName(),
                        billData.getStartIndex(), billData.getEndIndex(), billData.getStartIndex(), new Object[]{cellIndex, getCellName(cellIndex), optimizeTipsValue(keyValue.toString()),"[".concat(String.valueOf(minLenth)).concat(",").concat(String.valueOf(maxLenth)).concat("]")});
            }
        }
    }

    private String optimizeTipsValue(String fieldValue){
        // For example, a 40-character value becomes its first 30 characters plus "...", 33
        // characters in all.
        if (fieldValue.length()>30){
            fieldValue=fieldValue.substring(0,30).concat("...");
        }
        return fieldValue;
    }
}
