/*
 * Resolves the base-data and bill references of each row against the referenced entity's records.
 * A base-data value is looked up in the field's import format (number, name, number##name or id),
 * plus any F7 extra unique values a plug-in set; afterF7Matched lets plug-ins change the matched
 * records. The first match writes its id, entity, column key and use organisation into the value,
 * and the permission answers for that entity are recorded in the batch's base-data container for
 * the permission validators. A value without a match logs a row error on its cell.
 */
package kd.hrmp.hies.entry.core.validate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.RefBillProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.core.validate.dto.BaseDataContainer;
import kd.hr.impt.core.validate.helper.DataValidateServiceHelper;
import kd.hrmp.hies.entry.business.ExportEntryDataHelper;
import kd.hrmp.hies.entry.common.plugin.impt.AfterF7MatchedEventArgs;
import kd.hrmp.hies.entry.common.plugin.impt.HREntryImpPluginEngine;
import kd.hrmp.hies.entry.common.util.EntryImportUtil;
import kd.hrmp.hies.entry.core.init.EntryImportContext;

/**
 * 名称：数据存在性校验
 */
public class EntryExistsValidator extends InnerEntryValidateHandler {

    /**
     * A base-data object is matched only while it carries this key. The single-value branch skips
     * objects without it.
     */
    private static final String IMPTATTR = "$imptattr";

    /**
     * f7QueryDataMap lives for this one call and is shared by every bill and row in it. In
     * afterF7Matched, a plug-in therefore sees every key matched so far in the batch.
     */
    @Override
    public void validate(List<ImportBillData> billDataList, ImportLog importLog) {
        if (billDataList == null || billDataList.size() == 0) {
            return;
        }
        EntryImportContext importContext = getDataValidateParams().getImportStarter().getImportContext();
        Map<Object, List<DynamicObject>> f7QueryDataMap = new HashMap<>();
        for (ImportBillData billData : billDataList) {
            billData.getData().values().forEach(row -> ((JSONObject) row).forEach((fieldKey, value) -> {
                IDataEntityProperty property = importContext.getEntryAllFields().get(fieldKey);
                String baseEntity = ExportEntryDataHelper.getBaseEntityId(property);
                // Reference-bill fields are tested first. Multi-select arrays come next, and a
                // single base-data object is matched only when it is marked with IMPTATTR.
                if (property instanceof RefBillProp && value instanceof JSONObject) {
                    matchRefBill(importLog, billData, fieldKey, baseEntity, (JSONObject) value);
                } else if (baseEntity != null && value instanceof JSONArray) {
                    // 多选基础资料：最后一项只带导入格式，匹配前移除
                    JSONArray array = (JSONArray) value;
                    array.removeIf(item -> ((JSONObject) item).containsKey(IMPTATTR));
                    // Each remaining item is matched and filled in on its own. The whole row is
                    // passed along so that plug-ins can read the row's other fields.
                    array.forEach(item -> matchBaseData(importContext, importLog, billData, (JSONObject) row, fieldKey,
                            baseEntity, (JSONObject) item, f7QueryDataMap));
                } else if (baseEntity != null && value instanceof JSONObject && ((JSONObject) value).containsKey(IMPTATTR)) {
                    matchBaseData(importContext, importLog, billData, (JSONObject) row, fieldKey, baseEntity,
                            (JSONObject) value, f7QueryDataMap);
                }
            }));
        }
    }

    private void matchBaseData(EntryImportContext importContext, ImportLog importLog, ImportBillData billData, JSONObject row,
                               String fieldKey, String baseEntity, JSONObject basedata, Map<Object, List<DynamicObject>> f7QueryDataMap) {
        String format = EntryImportUtil.getF7ImptBaseDataFormat(importContext, fieldKey);
        Map<String, Object> mainProp = importContext.getBdFieldMainPropName().get(fieldKey);
        String numberProp = (String) mainProp.get("number");
        String nameProp = (String) mainProp.get("name");
        List<QFilter> filters = new ArrayList<>();
        // The filters follow the format. "id" matches on id only, and "name" matches on name only.
        // Any other format matches on number, and also on name when the value's name is not empty.
        // For example, number##name with number A01 and an empty name gives a single filter on
        // number.
        if ("id".equalsIgnoreCase(format)) {
            filters.add(new QFilter("id", "=", basedata.get("id")));
        } else {
            if (!"name".equalsIgnoreCase(format)) {
                filters.add(new QFilter(numberProp, "=", basedata.getString(numberProp)));
            }
            // number##name 中名称可省略
            if ("name".equalsIgnoreCase(format) || HRStringUtils.isNotEmpty(basedata.getString(nameProp))) {
                filters.add(new QFilter(nameProp, "=", basedata.getString(nameProp)));
            }
        }
        Map<String, String> extFieldMap = getExtUniqueValFieldMap(fieldKey);
        String[] extUniqueVals = getExtUniqueVals(fieldKey);
        // Each extra unique property adds an equality filter with the row value. For example, with
        // {"fbase":"useorg"} and {"fbase":{"useorg":"forg"}}, the filter compares useorg with what
        // getRowValue reads for forg. Without a mapping, it reads the property's own name.
        for (String prop : extUniqueVals) {
            filters.add(new QFilter(prop, "=", getRowValue(billData.getData(), extFieldMap.getOrDefault(prop, prop))));
        }
        // This key identifies the lookup in the container cache and in f7QueryDataMap. It is also
        // the value quoted in the error message when nothing matches.
        String currentKey = getPutWhereKey(basedata, format, mainProp, billData.getData(), extUniqueVals, extFieldMap);
        BaseDataContainer container = getDataValidateParams().getBaseDataContainer();
        String mainFormId = importContext.getMainFormId();
        List<DynamicObject> dys = container.getBaseDataDy(mainFormId, baseEntity, fieldKey, currentKey);
        // Null means this key has not been looked up yet. An empty result is stored too, so a
        // value that fails to match is not queried again for later rows.
        if (dys == null) {
            dys = Arrays.asList(BusinessDataServiceHelper.load(baseEntity, numberProp + ',' + nameProp, filters.toArray(new QFilter[0])));
            container.addBaseDataDy(mainFormId, baseEntity, fieldKey, currentKey, dys);
        }
        // The key is stored even when its list is empty, so plug-ins can tell a failed lookup from
        // a missing one.
        f7QueryDataMap.put(currentKey, dys);

        AfterF7MatchedEventArgs args = new AfterF7MatchedEventArgs(importContext);
        args.setFieldId(fieldKey);
        args.setBaseDataDys(dys);
        args.setCurrentF7Key(currentKey);
        args.setF7QueryDataMap(f7QueryDataMap);
        args.setData(row);
        HREntryImpPluginEngine.fireImptPluginEvent(getDataValidateParams().getImportStarter(), "afterF7Matched", args);
        // The list is read back after every plug-in has run. A plug-in that sets it to null or to
        // an empty list turns the match into a row error.
        dys = args.getBaseDataDys();

        String columnKey = ExportEntryDataHelper.getColumnKey(importContext.getEntryKey(), null, fieldKey, format, mainProp);
        if (dys == null || dys.isEmpty()) {
            String cellIndex = getCellIndex(columnKey);
            // The row error (type 4) names the cell letter, the cell name and currentKey at the
            // group's start row. Returning here leaves the value without an id.
            DataValidateServiceHelper.writeRowErrorLog(4, importLog, billData.getSheetName(), billData.getStartIndex(),
                    billData.getEndIndex(), billData.getStartIndex(), new Object[]{cellIndex, getCellName(cellIndex), currentKey});
            return;
        }
        Map<String, Object> orgMap = getDataValidateParams().getOrgMap();
        // When several records match, the first one is taken. For example, two records with the
        // same name under format "name" resolve to the first record loaded.
        basedata.put("id", dys.get(0).get("id"));
        basedata.put("$basedataentity", baseEntity);
        basedata.put("$basedataFieldKey", columnKey);
        basedata.put("$useOrgId", orgMap == null ? null : orgMap.get(baseEntity));
        // 记录权限服务对该基础资料的答复，供受控和数据规则校验使用
        Map<Long, List<Long>> controlledIds = PermissionServiceHelper.getControlledIds(baseEntity);
        if (controlledIds != null) {
            container.putControlledBDPermTable(baseEntity, controlledIds);
        }
        Set<Object> dataRuleIds = PermissionServiceHelper.getBaseDataRuleIds(mainFormId, baseEntity, fieldKey);
        if (dataRuleIds != null) {
            container.addDataRulePermBasedata(mainFormId, baseEntity, columnKey, dataRuleIds);
        }
    }

    /**
     * Looks up the bill by billno, with one query per value and no cache. When no bill is found,
     * the error (type 5) uses fieldKey to locate the cell, not a column key.
     */
    private void matchRefBill(ImportLog importLog, ImportBillData billData, String fieldKey, String billEntity, JSONObject bill) {
        DynamicObject billDy = BusinessDataServiceHelper.loadSingle(billEntity, new QFilter[]{new QFilter("billno", "=", bill.getString("billno"))});
        if (billDy == null) {
            String cellIndex = getCellIndex(fieldKey);
            DataValidateServiceHelper.writeRowErrorLog(5, importLog, billData.getSheetName(), billData.getStartIndex(),
                    billData.getEndIndex(), billData.getStartIndex(), new Object[]{cellIndex, getCellName(cellIndex), bill.getString("billno")});
        } else {
            bill.put("id", billDy.get("id"));
        }
    }

    /**
     * With no map present, this returns an empty array, so no extra filters are added.
     */
    private String[] getExtUniqueVals(String fieldKey) {
        Map<String, String> f7UniqueValMap = getDataValidateParams().getF7ExtUniqueValMap();
        return f7UniqueValMap == null ? new String[0] : HRStringUtils.split(f7UniqueValMap.get(fieldKey), true, ',');
    }

    /**
     * Returns an empty map when the field has no mapping, so matchBaseData reads each extra
     * property under its own name.
     */
    private Map<String, String> getExtUniqueValFieldMap(String fieldKey) {
        Map<String, Map<String, String>> fieldMap = getDataValidateParams().getF7ExtUniqueValFieldMap();
        return fieldMap == null || fieldMap.get(fieldKey) == null ? Collections.emptyMap() : fieldMap.get(fieldKey);
    }
}
