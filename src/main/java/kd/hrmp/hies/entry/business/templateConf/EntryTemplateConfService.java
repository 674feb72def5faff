/*
 * Reads the entry import templates (hies_entry_tpl): a template record by id, and its field rows
 * by field number.
 */
package kd.hrmp.hies.entry.business.templateConf;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class EntryTemplateConfService {

    /**
     * 按id加载模板，id可为数字或其文本。
     */
    public static DynamicObject load(Object tplPkid) {
        return BusinessDataServiceHelper.loadSingle(tplPkid, "hies_entry_tpl");
    }

    /**
     * 模板的字段行，按字段标识。
     */
    public static Map<String, DynamicObject> getTplFieldConfig(DynamicObject tpl) {
        Map<String, DynamicObject> fieldConfig = new LinkedHashMap<>();
        tpl.getDynamicObjectCollection("tpltreeentryentity").stream().filter(row -> row.getBoolean("isfield"))
                .forEach(row -> fieldConfig.put(row.getString("fieldnumber"), row));
        return fieldConfig;
    }
}
