/*
 * Checks imported base-data references whose entity is under controlled permission, and logs a row
 * error for each referenced id missing from the allowed id list. validate walks every row's field
 * JSON, checkData keeps the values tagged with a controlled $basedataentity, and
 * checkControlledRefBD looks up the allowed ids and builds the error. All lookups go through the
 * shared validate params inherited from InnerEntryValidateHandler.
 */
package kd.hrmp.hies.entry.core.validate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.core.validate.dto.BaseDataContainer;
import kd.hr.impt.core.validate.helper.DataValidateServiceHelper;
import kd.hrmp.hies.entry.common.util.EntryImportUtil;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 管控基础资料数据校验
 */
public final class EntryControlledBDValidator extends InnerEntryValidateHandler {

    private static final Log LOGGER = LogFactory.getLog(EntryControlledBDValidator.class);

    public EntryControlledBDValidator() {
        super();
    }

    @Override
    public void validate(List<ImportBillData> billDataList, ImportLog importLog) {

        // Null or empty input yields no checks and no log entries.
        if (billDataList == null || billDataList.size() == 0) {
            return;
        }

        BaseDataContainer baseDataContainer =
            getDataValidateParams().getBaseDataContainer();

        // Each value of getData is cast to a JSONObject of fields; only field values that are
        // themselves JSON objects or arrays are treated as base-data references.
        for (ImportBillData billData : billDataList) {
            billData.getData().values()
                .forEach(json -> checkData(importLog, billData, baseDataContainer, json));
        }

    }

    private void checkData(ImportLog importLog, ImportBillData billData,
        BaseDataContainer baseDataContainer, Object json) {

        ((JSONObject)json).values().forEach(bdJson -> {

            if (bdJson instanceof JSONObject) {
                String val = ((JSONObject)bdJson).getString("$basedataentity");
                if (HRStringUtils.isNotEmpty(val)
                    && baseDataContainer.getAllControlledBDPermTable().contains(val)) {
                    checkControlledRefBD(importLog, billData, baseDataContainer,
                        (JSONObject)bdJson);
                }
            } else if (bdJson instanceof JSONArray) {
                // For a multi-valued field the entity is read from the first element only; when it
                // matches, every element is checked, so one field can log one error per disallowed
                // id.
                String val =
                    ((JSONArray)bdJson).getJSONObject(0).getString("$basedataentity");
                if (HRStringUtils.isNotEmpty(val)
                    && baseDataContainer.getAllControlledBDPermTable().contains(val)) {
                    JSONArray basedataJsonArray = (JSONArray)bdJson;
                    basedataJsonArray.forEach(obj -> checkControlledRefBD(importLog, billData,
                        baseDataContainer, (JSONObject)obj));
                }
            }
        });

    }

    private void checkControlledRefBD(ImportLog importLog, ImportBillData billData,
        BaseDataContainer baseDataContainer, JSONObject basedata) {

        String baseDataEntity = basedata.getString("$basedataentity");

        // Allowed ids are looked up first by entity and the reference's $useOrgId; only when that
        // returns null is a second lookup made by entity and the current user id.
        List<Long> controlledBDPermIds = baseDataContainer
            .getControlledBDPermTable(baseDataEntity, basedata.getLong("$useOrgId"));
        if (controlledBDPermIds == null) {
            controlledBDPermIds = baseDataContainer
                .getControlledBDPermTable(baseDataEntity, RequestContext.get().getCurrUserId());
            LOGGER.info("ControlledBDPermValidator_checkControlledRefBD(),currUserId:{}",
                RequestContext.get().getCurrUserId());
        }

        // A null list after both lookups means no restriction and no error; otherwise a missing id
        // fails, e.g. allowed ids [1, 2] with id 3 logs an error.
        if (controlledBDPermIds != null && !controlledBDPermIds.contains(basedata.getLong("id"))) {
            LOGGER.info(
                "EntryControlledBDValidator.checkControlledRefBD(),baseDataNum:{},useOrg:{},id:{}",
                basedata.getString("$basedataentity"), basedata.getLong("$useOrgId"),
                basedata.getLong("id"));
            String cellIndex = getCellIndex(basedata.getString("$basedataFieldKey"));
            Map<String, Map<String, Object>> bdFieldMainPropName =
                getDataValidateParams().getImportStarter().getImportContext()
                    .getBdFieldMainPropName();
            String fieldKey = MethodUtil.getLevelOneKey(basedata.getString("$basedataFieldKey"));
            Map<String, String> f7ExtUniqueValFieldMap = Maps.newHashMapWithExpectedSize(0);
            Map<String, Map<String, String>> allF7ExtUniqueValFieldMap =
                getDataValidateParams().getF7ExtUniqueValFieldMap();
            if (!ObjectUtils.isEmpty(allF7ExtUniqueValFieldMap)) {
                // computeIfAbsent stores the empty map back into the shared params map, so later
                // references to the same field get that same instance.
                f7ExtUniqueValFieldMap =
                    allF7ExtUniqueValFieldMap.computeIfAbsent(fieldKey, val -> Maps.newHashMapWithExpectedSize(0));
            }
            Map<String, Object> fieldMainPropName = bdFieldMainPropName.get(fieldKey);
            String baseDataFormat =
                EntryImportUtil.getF7ImptBaseDataFormat(getDataValidateParams().getImportStarter().getImportContext(), fieldKey);
            // The error spans the row's start-to-end range and carries the cell index, the cell
            // name and the lookup text built from the reference, the field's main property names,
            // the row data and any extra unique values.
            DataValidateServiceHelper.writeRowErrorLog(7, importLog, billData.getSheetName(), billData.getStartIndex(),
                billData.getEndIndex(), billData.getStartIndex(), new Object[] {cellIndex,
                    getCellName(cellIndex), getPutWhereKey(basedata, baseDataFormat, fieldMainPropName,
                        billData.getData(), getExtF7UniqueVal(fieldKey), f7ExtUniqueValFieldMap)});
        }
    }

    /**
     * Returns null when no extra unique-value map is configured; otherwise the field's configured
     * string is split on commas.
     */
    private String[] getExtF7UniqueVal(String fieldNum) {
        Map<String, String> f7UniqueValMap = getDataValidateParams().getF7ExtUniqueValMap();
        if (!ObjectUtils.isEmpty(f7UniqueValMap) ) {
            return HRStringUtils.split(f7UniqueValMap.get(fieldNum), true, ',');
        }
        return null;
    }
}
