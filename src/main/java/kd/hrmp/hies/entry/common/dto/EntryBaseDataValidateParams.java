/*
 * Parameters shared by the validators of one batch: the field sets and controls read from the
 * form, the cell maps filled by the parser, the template default values, the base-data container
 * and the F7 extra unique values that plug-ins set.
 */
package kd.hrmp.hies.entry.common.dto;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.hr.impt.core.validate.dto.BaseDataContainer;

/**
 * Holds data only. The map fields stay null until set, so their getters may return null; the tel
 * and email lists and dataJsonList start empty.
 */
public class EntryBaseDataValidateParams {

    // 忽略校验的字段
    private List<String> ignoreValidateField;
    private BaseDataContainer baseDataContainer;
    private Map<String, Object> orgMap;
    // 字段标识 -> 列字母
    private Map<String, String> cellIndexOfEntities;
    // 列字母 -> 字段名称
    private Map<String, String> cellNameIndexOfEntities;
    // 实体 -> 必录字段
    private Map<String, List<IDataEntityProperty>> entity2MustFillInFields;
    // 模板默认值：实体 -> 字段 -> 值
    private JSONObject tplFieldDefValue;
    private Map<String, String> countryToAreaCode;
    /**
     * Final with no setter: it only grows through addNeedFormatTelFields, and the getter hands out
     * the live list.
     */
    private final List<String> needFormatTelFields = new ArrayList<>();
    private final List<String> needFormatEmailFields = new ArrayList<>();
    // 开始字段 -> 结束字段
    private Map<String, String> dateRangeFields;
    private Map<String, String> timeRangeFields;
    private Map<String, String> marksMap;
    // 字段 -> 基础资料的附加唯一属性（逗号分隔）
    private Map<String, String> f7ExtUniqueValMap;
    // 字段 -> 附加唯一属性 -> 取值字段
    private Map<String, Map<String, String>> f7ExtUniqueValFieldMap;
    // 已校验行数据的压缩文本，用于重复校验，整个导入共用
    private List<byte[]> dataJsonList = new ArrayList<>();

    public List<String> getIgnoreValidateField() {
        return ignoreValidateField;
    }

    public void setIgnoreValidateField(List<String> ignoreValidateField) {
        this.ignoreValidateField = ignoreValidateField;
    }

    public BaseDataContainer getBaseDataContainer() {
        return baseDataContainer;
    }

    public void setBaseDataContainer(BaseDataContainer baseDataContainer) {
        this.baseDataContainer = baseDataContainer;
    }

    public Map<String, Object> getOrgMap() {
        return orgMap;
    }

    public void setOrgMap(Map<String, Object> orgMap) {
        this.orgMap = orgMap;
    }

    public Map<String, String> getCellIndexOfEntities() {
        return cellIndexOfEntities;
    }

    public void setCellIndexOfEntities(Map<String, String> cellIndexOfEntities) {
        this.cellIndexOfEntities = cellIndexOfEntities;
    }

    public Map<String, String> getCellNameIndexOfEntities() {
        return cellNameIndexOfEntities;
    }

    public void setCellNameIndexOfEntities(Map<String, String> cellNameIndexOfEntities) {
        this.cellNameIndexOfEntities = cellNameIndexOfEntities;
    }

    public Map<String, List<IDataEntityProperty>> getEntity2MustFillInFields() {
        return entity2MustFillInFields;
    }

    public void setEntity2MustFillInFields(Map<String, List<IDataEntityProperty>> entity2MustFillInFields) {
        this.entity2MustFillInFields = entity2MustFillInFields;
    }

    public JSONObject getTplFieldDefValue() {
        return tplFieldDefValue;
    }

    public void setTplFieldDefValue(JSONObject tplFieldDefValue) {
        this.tplFieldDefValue = tplFieldDefValue;
    }

    public Map<String, String> getCountryToAreaCode() {
        return countryToAreaCode;
    }

    public void setCountryToAreaCode(Map<String, String> countryToAreaCode) {
        this.countryToAreaCode = countryToAreaCode;
    }

    public List<String> getNeedFormatTelFields() {
        return needFormatTelFields;
    }

    /**
     * Appends without removing duplicates, so adding the same list twice doubles its entries; a
     * null argument throws.
     */
    public void addNeedFormatTelFields(List<String> fields) {
        needFormatTelFields.addAll(fields);
    }

    public List<String> getNeedFormatEmailFields() {
        return needFormatEmailFields;
    }

    public void addNeedFormatEmailFields(List<String> fields) {
        needFormatEmailFields.addAll(fields);
    }

    public Map<String, String> getDateRangeFields() {
        return dateRangeFields;
    }

    public void setDateRangeFields(Map<String, String> dateRangeFields) {
        this.dateRangeFields = dateRangeFields;
    }

    public Map<String, String> getTimeRangeFields() {
        return timeRangeFields;
    }

    public void setTimeRangeFields(Map<String, String> timeRangeFields) {
        this.timeRangeFields = timeRangeFields;
    }

    public Map<String, String> getMarksMap() {
        return marksMap;
    }

    public void setMarksMap(Map<String, String> marksMap) {
        this.marksMap = marksMap;
    }

    /**
     * Each value is one comma-separated string of extra unique properties, not a list; readers
     * must split it.
     */
    public Map<String, String> getF7ExtUniqueValMap() {
        return f7ExtUniqueValMap;
    }

    public void setF7ExtUniqueValMap(Map<String, String> f7ExtUniqueValMap) {
        this.f7ExtUniqueValMap = f7ExtUniqueValMap;
    }

    /**
     * Keyed first by field, then by extra unique property, giving the field that supplies that
     * property's value.
     */
    public Map<String, Map<String, String>> getF7ExtUniqueValFieldMap() {
        return f7ExtUniqueValFieldMap;
    }

    public void setF7ExtUniqueValFieldMap(Map<String, Map<String, String>> f7ExtUniqueValFieldMap) {
        this.f7ExtUniqueValFieldMap = f7ExtUniqueValFieldMap;
    }

    /**
     * Returns the shared list itself, so every holder of this reference sees additions made
     * through it.
     */
    public List<byte[]> getDataJsonList() {
        return dataJsonList;
    }

    /**
     * Replacing the list breaks sharing: holders of the previous list no longer see entries added
     * to the new one.
     */
    public void setDataJsonList(List<byte[]> dataJsonList) {
        this.dataJsonList = dataJsonList;
    }
}
