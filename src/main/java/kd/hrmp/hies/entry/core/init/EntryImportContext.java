/*
 * Holds the mutable state of one entry import, shared by the task that fills it and by the starter
 * and plugins that read it. On top of the base import context it adds the template choice and
 * field settings, entry and sheet identity, unique key fields, header captions, cell-index maps
 * and user plugin instances. Fields marked JsonIgnore and JSONField(serialize = false) are skipped
 * by both Jackson and fastjson: plugin objects, template field config, entry field metadata and
 * the base data container.
 */
package kd.hrmp.hies.entry.core.init;

import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.KeyValue;
import kd.hr.impt.core.validate.dto.BaseDataContainer;
import kd.hrmp.hies.entry.common.dto.EntryBaseImportContext;
import kd.hrmp.hies.entry.common.plugin.impt.HREntryImportPlugin;

public class EntryImportContext extends EntryBaseImportContext{

    /**
     * Stays "current" unless the import task finds a template id and sets it to "config".
     */
    private String tplType = "current";
    
    private List<KeyValue> captions;

    @JsonIgnore
    @JSONField(serialize = false)
    private List<HREntryImportPlugin> userPluginInstances;
    @JsonIgnore
    @JSONField(serialize = false)
    private Map<String, DynamicObject> tplFieldConfig;
    /**
     * Filled by the import task from ExportEntryDataHelper.getEntryBdMainProp for the entry.
     */
    Map<String, Map<String, Object>> bdFieldMainPropName;
    // 分录标识
    private String entryKey;
    private String entryName;
    // 当前页签
    private String sheetName;
    // 唯一标识
    private List<String> uniqueFields = new LinkedList<>();
    // 分录起始行
    private int startRowNum = 5;
    @JsonIgnore
    @JSONField(serialize = false)
    private Map<String,IDataEntityProperty> entryAllFields;
    // 做基础f7导入
    private Map<String, String> f7formatCfg =  Maps.newHashMapWithExpectedSize(6);
    // 忽略校验的字段
    private List<String> ignoreValidateField;

    /**
     * 是否含有错误行
     */
    private boolean hasErrorRow = false;

    /**
     * Returns the field declared further down, overriding the base class accessor.
     */
    @Override
    public BaseDataContainer getBaseDataContainer() {
        return baseDataContainer;
    }

    @Override
    public void setBaseDataContainer(BaseDataContainer baseDataContainer) {
        this.baseDataContainer = baseDataContainer;
    }

    /**
     * Both index maps are concurrent, so null keys or values are rejected, and their setters merge
     * instead of replacing: passing {a=1} then {b=2} leaves both, and a repeated key takes the
     * later value.
     */
    private Map<String,String> cellIndexOfEntities = new ConcurrentHashMap<>(6);


    private Map<String,String> cellNameIndexOfEntities = new ConcurrentHashMap<>(6);

    /**
     * Unlike the two index maps above, this is a plain HashMap whose setter replaces the whole
     * reference.
     */
    private Map<String, List<String>> mergeCellList = new HashMap<>();

    @JsonIgnore
    @JSONField(serialize = false)
    private BaseDataContainer baseDataContainer;

    public List<KeyValue> getCaptions() {
        return captions;
    }

    public void setCaptions(List<KeyValue> captions) {
        this.captions = captions;
    }

    public Map<String, String> getCellIndexOfEntities() {
        return cellIndexOfEntities;
    }

    /**
     * Merges into the existing map rather than replacing it, so a caller keeping the old reference
     * sees the new entries.
     */
    public void setCellIndexOfEntities(Map<String, String> cellIndexOfEntities) {
        this.cellIndexOfEntities.putAll(cellIndexOfEntities) ;
    }

    public Map<String, String> getCellNameIndexOfEntities() {
        return cellNameIndexOfEntities;
    }

    public void setCellNameIndexOfEntities(Map<String, String> cellNameIndexOfEntities) {
        this.cellNameIndexOfEntities.putAll(cellNameIndexOfEntities) ;
    }

    public Map<String, List<String>> getMergeCellList() {
        return mergeCellList;
    }

    public void setMergeCellList(Map<String, List<String>> mergeCellList) {
        this.mergeCellList = mergeCellList;
    }

    public String getEntryName() {
        return entryName;
    }

    public void setEntryName(String entryName) {
        this.entryName = entryName;
    }

    public boolean isHasErrorRow() {
        return hasErrorRow;
    }

    public void setHasErrorRow(boolean hasErrorRow) {
        this.hasErrorRow = hasErrorRow;
    }

    public String getEntryKey() {
        return entryKey;
    }

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    public List<String> getUniqueFields() {
        return uniqueFields;
    }

    /**
     * Replaces the list; the import task uses this for a template's comma-separated unique fields.
     */
    public void setUniqueFields(List<String> uniqueFields) {
        this.uniqueFields = uniqueFields;
    }


    public Map<String, Map<String, Object>> getBdFieldMainPropName() {
        return bdFieldMainPropName;
    }

    public void setBdFieldMainPropName(Map<String, Map<String, Object>> bdFieldMainPropName) {
        this.bdFieldMainPropName = bdFieldMainPropName;
    }

    public Map<String, IDataEntityProperty> getEntryAllFields() {
        return entryAllFields;
    }

    public void setEntryAllFields(Map<String, IDataEntityProperty> entryAllFields) {
        this.entryAllFields = entryAllFields;
    }


    public String getTplType() {
        return tplType;
    }

    public void setTplType(String tplType) {
        this.tplType = tplType;
    }

    public String getSheetName() {
        return sheetName;
    }

    public void setSheetName(String sheetName) {
        this.sheetName = sheetName;
    }



    public Map<String, DynamicObject> getTplFieldConfig() {
        return tplFieldConfig;
    }

    public void setTplFieldConfig(Map<String, DynamicObject> tplFieldConfig) {
        this.tplFieldConfig = tplFieldConfig;
    }


    public int getStartRowNum() {
        return startRowNum;
    }

    public void setStartRowNum(int startRowNum) {
        this.startRowNum = startRowNum;
    }



    public Map<String, String> getF7formatCfg() {
        return f7formatCfg;
    }

    public void setF7formatCfg(Map<String, String> f7formatCfg) {
        this.f7formatCfg = f7formatCfg;
    }


    public List<String> getIgnoreValidateField() {
        return ignoreValidateField;
    }

    public void setIgnoreValidateField(List<String> ignoreValidateField) {
        this.ignoreValidateField = ignoreValidateField;
    }

    public List<HREntryImportPlugin> getUserPluginInstances() {
        return userPluginInstances;
    }

    public void setUserPluginInstances(List<HREntryImportPlugin> userPluginInstances) {
        this.userPluginInstances = userPluginInstances;
    }
}
