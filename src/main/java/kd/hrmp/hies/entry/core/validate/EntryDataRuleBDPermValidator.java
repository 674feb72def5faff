/*
 * Checks imported base-data references against data-rule permissions, and logs a row error when a
 * referenced id lies outside the allowed set for the main entity, entity and field. validate first
 * collects the entity#field keys that have a rule, checkData filters references by that key, and
 * checkBaseDataBD fetches the allowed set and writes the error. Lookups and error-text helpers
 * come from the shared validate params of InnerEntryValidateHandler.
 */
package kd.hrmp.hies.entry.core.validate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.core.validate.dto.BaseDataContainer;
import kd.hr.impt.core.validate.helper.DataValidateServiceHelper;
import kd.hrmp.hies.entry.common.util.EntryImportUtil;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 数据规则数据校验
 */
@ExcludeFromJacocoGeneratedReport
public class EntryDataRuleBDPermValidator extends InnerEntryValidateHandler {
    private static final Log LOGGER = LogFactory.getLog(EntryDataRuleBDPermValidator.class);

    public EntryDataRuleBDPermValidator() {}

    @Override
    public void validate(List<ImportBillData> billDataList, ImportLog importLog) {

        if (billDataList == null || billDataList.size() == 0) {
            return;
        }

        BaseDataContainer baseDataContainer =
            getDataValidateParams().getBaseDataContainer();

        // Only the first entry of each inner map of getAllDataRulePermBasedata contributes its
        // key, so the set holds at most one key per outer entry; empty inner maps add nothing.
        Set<String> baseDataSet = new HashSet<>();
        baseDataContainer.getAllDataRulePermBasedata().values().forEach(item -> {
            Iterator<Map.Entry<String, Set<Object>>> iterator = item.entrySet().iterator();
            if (iterator.hasNext()) {
                Map.Entry<String, Set<Object>> next = iterator.next();
                baseDataSet.add(next.getKey());
            }
        });
        for (ImportBillData billData : billDataList) {
            billData.getData().values()
                .forEach(json -> checkData(importLog, billData, baseDataContainer, baseDataSet, json));
        }

    }

    private void checkData(ImportLog importLog, ImportBillData billData,
                           BaseDataContainer baseDataContainer, Set<String> baseDataSet, Object json) {
        ((JSONObject)json).values().forEach(bdJson -> {
            if (bdJson instanceof JSONObject) {
                JSONObject bdObject = (JSONObject)bdJson;
                // Keys join entity and field key with '#'; for example, entity bd_x and field org
                // give bd_x#org, which must match the form of the keys collected in validate.
                String key = bdObject.getString("$basedataentity") + '#'
                    + bdObject.getString("$basedataFieldKey");
                if (baseDataSet.contains(key)) {
                    checkBaseDataBD(importLog, billData, baseDataContainer, bdObject);
                }
            } else if (bdJson instanceof JSONArray) {
                // For arrays the key comes from the first element; if it matches, every element is
                // checked on its own.
                JSONObject firstBdObject = ((JSONArray)bdJson).getJSONObject(0);
                String key = firstBdObject.getString("$basedataentity") + '#'
                    + firstBdObject.getString("$basedataFieldKey");
                if (baseDataSet.contains(key)) {
                    JSONArray basedataJsonArray = (JSONArray)bdJson;
                    basedataJsonArray.forEach(jsonObject -> checkBaseDataBD(importLog, billData,
                        baseDataContainer, (JSONObject)jsonObject));
                }
            }
        });
    }

    private void checkBaseDataBD(ImportLog importLog, ImportBillData billData,
                                 BaseDataContainer baseDataContainer, JSONObject basedata) {
        // 1. 获取规则关联的基础资料数据
        final String fieldKey = MethodUtil.getLevelOneKey(basedata.getString("$basedataFieldKey"));
        // The per-field extra unique-value map starts empty. When the params map exists, it is
        // taken from there via computeIfAbsent, which also stores an empty map for the field if
        // none was present.
        Map<String, String> f7ExtUniqueValFieldMap = Maps.newHashMapWithExpectedSize(0);
        Map<String, Map<String, String>> allF7ExtUniqueValFieldMap =
                getDataValidateParams().getF7ExtUniqueValFieldMap();
        if (!ObjectUtils.isEmpty(allF7ExtUniqueValFieldMap)) {
            f7ExtUniqueValFieldMap =
                    allF7ExtUniqueValFieldMap.computeIfAbsent(fieldKey, val -> Maps.newHashMapWithExpectedSize(0));
        }
        // The allowed set is keyed by the bill's main entity id, the referenced entity and the
        // top-level field key.
        Set<Object> dataRulePermBasedata = baseDataContainer.getDataRulePermBasedata(
            billData.getMainEntityId(), basedata.getString("$basedataentity"), fieldKey);
        LOGGER.info("EntryDataRuleBDPermValidator.checkBaseDataBD_fieldKey:{}", fieldKey);
        // A null set means no rule applies. Membership compares the raw id object by equals,
        // whereas the controlled check reads the id as a Long.
        if (dataRulePermBasedata != null && !dataRulePermBasedata.contains(basedata.get("id"))) {
            LOGGER.info("EntryDataRuleBDPermValidator.checkBaseDataBD(),baseDataNum:{},id:{}",
                basedata.getString("$basedataentity"), basedata.get("id"));
            String cellIndex = getCellIndex(basedata.getString("$basedataFieldKey"));
            Map<String, Map<String, Object>> bdFieldMainPropName =
                getDataValidateParams().getImportStarter().getImportContext()
                    .getBdFieldMainPropName();
            Map<String, Object> fieldMainPropName = bdFieldMainPropName.get(fieldKey);
            String baseDataFormat =
                EntryImportUtil.getF7ImptBaseDataFormat(getDataValidateParams().getImportStarter().getImportContext(), fieldKey);
            // Same error layout as the controlled base-data check, but with code 24.
            DataValidateServiceHelper.writeRowErrorLog(24, importLog, billData.getSheetName(), billData.getStartIndex(),
                billData.getEndIndex(), billData.getStartIndex(), new Object[] {cellIndex,
                getCellName(cellIndex), getPutWhereKey(basedata, baseDataFormat, fieldMainPropName,
                    billData.getData(), getExtF7UniqueVal(fieldKey), f7ExtUniqueValFieldMap)});
        }
    }

    /**
     * Null when no extra unique-value map exists; otherwise the field's configured value is split
     * on commas.
     */
    private String[] getExtF7UniqueVal(String fieldNum) {
        Map<String, String> f7UniqueValMap = getDataValidateParams().getF7ExtUniqueValMap();
        if (!ObjectUtils.isEmpty(f7UniqueValMap)) {
            return HRStringUtils.split(f7UniqueValMap.get(fieldNum), true, ',');
        }
        return null;
    }
}
