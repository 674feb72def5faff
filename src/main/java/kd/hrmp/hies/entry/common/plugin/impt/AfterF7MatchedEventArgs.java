/*
 * Event argument describing the result of matching one imported F7 base data field. It carries the
 * field id, the matched base data objects, the lookup key of the current cell, the full map from
 * keys to queried objects, and the JSON of the bill row. It is a plain mutable holder: each getter
 * returns whatever was last set, or null before that, while the shared import context is kept by
 * the base class.
 */
package kd.hrmp.hies.entry.common.plugin.impt;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hrmp.hies.entry.core.init.EntryImportContext;
import kd.sdk.annotation.SdkPublic;

@SdkPublic(scriptName = "F7数据匹配后事件参数")
public class AfterF7MatchedEventArgs extends EntryImportBaseEventArgs {


    /**
     * Fixed serial version, so the serialized form does not depend on a computed default.
     */
    private static final long serialVersionUID = 115955662623375603L;

    /**
     * 字段id
     */
    private String fieldId;

    /**
     * f7数据
     */
    private List<DynamicObject> baseDataDys;

    /**
     * 当前key
     */
    private Object currentF7Key;

    /**
     * f7map
     */
    private Map<Object, List<DynamicObject>> f7QueryDataMap;

    /**
     * 单据行JSON数据
     */
    private JSONObject data;

    /**
     * Only the import context is set here; every other field starts null until its setter is
     * called.
     */
    public AfterF7MatchedEventArgs(EntryImportContext entryImportContext) {
        super(entryImportContext);
    }

    public String getFieldId() {
        return fieldId;
    }

    public void setFieldId(String fieldId) {
        this.fieldId = fieldId;
    }

    public List<DynamicObject> getBaseDataDys() {
        return baseDataDys;
    }

    public void setBaseDataDys(List<DynamicObject> baseDataDys) {
        this.baseDataDys = baseDataDys;
    }

    public Object getCurrentF7Key() {
        return currentF7Key;
    }

    public void setCurrentF7Key(Object currentF7Key) {
        this.currentF7Key = currentF7Key;
    }

    public Map<Object, List<DynamicObject>> getF7QueryDataMap() {
        return f7QueryDataMap;
    }

    public void setF7QueryDataMap(Map<Object, List<DynamicObject>> f7QueryDataMap) {
        this.f7QueryDataMap = f7QueryDataMap;
    }

    public JSONObject getData() {
        return data;
    }

    public void setData(JSONObject data) {
        this.data = data;
    }
}
