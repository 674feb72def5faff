/*
 * Reports required fields that are missing or blank in each entity row, then checks paired
 * start/end date and time fields. The must-fill property lists come per entity from the shared
 * validate parameters. The JSON key to read is derived from each property name, because reference
 * ids are stored under underscore keys. Every failure writes a row error whose cell is found
 * through getCellIndex.
 */
package kd.hrmp.hies.entry.core.validate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.time.LocalTime;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.core.validate.helper.DataValidateServiceHelper;
import kd.hrmp.hies.entry.common.util.EntryImportUtil;
import kd.hrmp.hies.entry.core.init.EntryImportContext;

/**
 * 名称: 必录校验<br/>
 */
public final class EntryMustFillInValidator extends InnerEntryValidateHandler {


    /**
     * Used only to record exceptions from the start/end comparison.
     */
    private static final Log LOGGER = LogFactory.getLog(EntryMustFillInValidator.class);

    /**
     * Returns on a null or empty list; entities with no must-fill list still get no field check
     * and no range check.
     */
    @Override
    public void validate(List<ImportBillData> billDataList, ImportLog importLog) {
        if (billDataList == null || billDataList.size() == 0) {
            return;
        }
        Map<String, List<IDataEntityProperty>> entityToFields = getDataValidateParams().getEntity2MustFillInFields();
        for (ImportBillData billData : billDataList) {
            JSONObject data = billData.getData();
            data.forEach((key, value) -> {
                checkMustFillFields(importLog, billData, (JSONObject) value, entityToFields.get(key));
            });
        }
    }


    /**
     * Removes null entries from the shared must-fill collection in place, so later bills see the
     * pruned list.
     */
    private void checkMustFillFields(ImportLog importLog, ImportBillData billData, JSONObject rowJSON, Collection<IDataEntityProperty> mustFillFields) {
        EntryImportContext importContext = getDataValidateParams().getImportStarter().getImportContext();
        if(mustFillFields!=null){
            mustFillFields.remove(null);
            mustFillFields.forEach(fieldProp -> {
                //根据字段拿到json里面的值: 字段名 (basedata.id) 和数据中的key (basedata_id)
                String fieldKey = fieldProp.getName();
                List<String> ignoreValidateField = getDataValidateParams().getIgnoreValidateField();
                if(CollectionUtils.isNotEmpty(ignoreValidateField) && ignoreValidateField.contains(fieldKey)){
                    return;
                }
                //如果 結尾是 .id  那么就需要把 . 换为 _
                if (fieldKey.endsWith(".id")) {
                    // For example, "org.id" is read from the row as "org_id".
                    fieldKey = fieldKey.replace(".", "_");
                }else if(fieldKey.equals("id")){
                    // A bare "id" becomes the entry key plus "_id".
                    fieldKey=getDataValidateParams().getImportStarter().getImportContext().getEntryKey() +"_id";
                }
                //如果不为空, 继续校验(非空、非空白)
                if (rowJSON.containsKey(fieldKey) && !Objects.isNull(rowJSON.get(fieldKey))) {
                    //如果是基础资料
                    if (fieldProp instanceof  BasedataProp|| fieldProp instanceof MulBasedataProp) {
                        // The import format of the reference field can be replaced through the
                        // main-property-name map; the lookup assumes that map has an entry for
                        // every reference field key.
                        String imptattr = EntryImportUtil.getF7ImptBaseDataFormat(importContext, fieldKey);
                        Map<String, Map<String, Object>> entryBdFieldMainPropName = getDataValidateParams().getImportStarter()
                                .getImportContext().getBdFieldMainPropName();
                        Map<String, Object> bdFieldMainPropName = entryBdFieldMainPropName.get(fieldKey);
                        imptattr = (String)bdFieldMainPropName.getOrDefault(imptattr, imptattr);
                        boolean flag;
                        if("number_name".equals(imptattr)) {
                            // The outer condition already excluded null, so a "number_name"
                            // reference that is present is never flagged here.
                            flag = rowJSON.get(fieldKey) == null;
                        } else {
                            Object dataJsonValueTemp = rowJSON.get(fieldKey);
                            if(dataJsonValueTemp instanceof JSONArray) {
                                // For a multi-reference value, an empty array is missing;
                                // otherwise only the first element is checked for a blank attribute.
                                flag = ((JSONArray) dataJsonValueTemp).isEmpty() || HRStringUtils.isBlank( ((JSONArray) dataJsonValueTemp).getJSONObject(0).getString(imptattr));
                            }else{
                                flag = HRStringUtils.isBlank( ((JSONObject) dataJsonValueTemp).getString(imptattr));
                            }
                        }
                        if (flag) {
                            // The error cell is the attribute column, for example "org_id.number"
                            // when the format is "number".
                            fieldKey = fieldKey.concat(".").concat(imptattr);
                            String cellIndex = getCellIndex(fieldKey);
                            DataValidateServiceHelper.writeRowErrorLog(0, importLog, billData.getSheetName(),
                                    billData.getStartIndex(), billData.getEndIndex(), billData.getStartIndex(), new Object[]{cellIndex, getCellName(cellIndex)});
                        }
                    }
                    // 是多语资料
                    if (fieldProp instanceof MuliLangTextProp && HRStringUtils.isBlank(rowJSON.getJSONObject(fieldProp.getName()).getString(Lang.get().toString()))) {
                        fieldKey=fieldKey.concat(".").concat(Lang.get().toString());
                        String cellIndex = getCellIndex(fieldKey);
                        DataValidateServiceHelper.writeRowErrorLog(0, importLog, billData.getSheetName(),
                                billData.getStartIndex(), billData.getEndIndex(), billData.getStartIndex(), new Object[]{cellIndex, getCellName(cellIndex)});
                    }

                } else {
                    //如果是多语，把多语后缀带上
                    if (fieldProp instanceof MuliLangTextProp) {
                        // The language suffix is needed because a multilingual field's cells are
                        // indexed per language.
                        fieldKey = fieldKey.concat(".").concat(Lang.get().toString());
                    }
                    String cellIndex = getCellIndex(fieldKey);
                    DataValidateServiceHelper.writeRowErrorLog(0, importLog, billData.getSheetName(),
                            billData.getStartIndex(), billData.getEndIndex(), billData.getStartIndex(), new Object[]{cellIndex, getCellName(cellIndex)});
                }
            });

            // 判断必填区间数据
            checkRangeFields(billData, importLog, 12, getDataValidateParams().getDateRangeFields(), rowJSON);
            // 判断必填区间数据
            checkRangeFields(billData, importLog, 15, getDataValidateParams().getTimeRangeFields(), rowJSON);
        }

    }
    /**
     * Each map entry pairs a start field key with its end field key. If only the start is present,
     * errType is logged on the end cell; if only the end is present, errType + 1 is logged on the
     * start cell.
     */
    private void checkRangeFields(ImportBillData billData, ImportLog importLog, int errType, Map<String, String> rangeFields,
                                  JSONObject dataJson) {
        if (rangeFields == null) {
            return;
        }
        rangeFields.forEach((key, value) -> {
            if (dataJson.containsKey(key) && !dataJson.containsKey(value)) {
                int rowIndex = billData.getStartIndex();
                String cellIndex = getCellIndex(value);
                DataValidateServiceHelper.writeRowErrorLog(errType, importLog, billData.getSheetName(), rowIndex,
                        billData.getEndIndex(), rowIndex, new Object[]{cellIndex, getCellName(cellIndex)});
            } else if (!dataJson.containsKey(key) && dataJson.containsKey(value)) {
                int rowIndex = billData.getStartIndex();
                String cellIndex = getCellIndex(key);
                DataValidateServiceHelper.writeRowErrorLog(errType + 1, importLog, billData.getSheetName(), rowIndex,
                        billData.getEndIndex(), rowIndex, new Object[]{cellIndex, getCellName(cellIndex)});
            } else {
                // Also reached when neither field is present, which compareDateOrTime ignores.
                compareDateOrTime(billData, importLog, errType, dataJson, key, value);
            }
        });
    }
    /**
     * Logs errType + 2 when the start is later than the end; equal values pass.
     */
    private void compareDateOrTime(ImportBillData billData, ImportLog importLog, int errType, JSONObject dataJson, String key, String value) {
        try {
            if (dataJson.containsKey(key) && dataJson.containsKey(value)) {
                if (errType == 12
                        && dataJson.getTimestamp(key).after(dataJson.getTimestamp(value))) {
                    DataValidateServiceHelper.writeRowErrorLog(errType + 2, importLog, billData.getSheetName(), billData.getStartIndex(),
                            billData.getEndIndex(), billData.getStartIndex(), new Object[]{getCellIndex(key), getCellIndex(value)});
                } else if (errType == 15
                        && LocalTime.parse(dataJson.getString(key)).isAfter(LocalTime.parse(dataJson.getString(value)))) {
                    DataValidateServiceHelper.writeRowErrorLog(errType + 2, importLog, billData.getSheetName(), billData.getStartIndex(),
                            billData.getEndIndex(), billData.getStartIndex(), new Object[]{getCellIndex(key), getCellIndex(value)});
                }
            }
        } catch (Exception exception) {
            // Parse and conversion failures are only logged at info level, so a malformed pair
            // produces no row error.
            LOGGER.info("EntryMustFillInValidator.compareDateOrTime(),error:{}", exception.getMessage());
        }
    }
}
