/*
 * Stand-in for the HR import library's base-data container of one batch: the matched records, and
 * the permission answers recorded while matching.
 */
package kd.hr.impt.core.validate.dto;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;

public class BaseDataContainer {

    private final Map<String, List<DynamicObject>> baseDataDys = new ConcurrentHashMap<>();
    private final Map<String, Map<Long, List<Long>>> controlledBDPermTable = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Set<Object>>> dataRulePermBasedata = new ConcurrentHashMap<>();

    public void addBaseDataDy(String entityKey, String baseEntity, String fieldKey, String number, List<DynamicObject> dys) {
        baseDataDys.put(entityKey + '#' + baseEntity + '#' + fieldKey + '#' + number, dys);
    }

    public List<DynamicObject> getBaseDataDy(String entityKey, String baseEntity, String fieldKey, String number) {
        return baseDataDys.get(entityKey + '#' + baseEntity + '#' + fieldKey + '#' + number);
    }

    /** The ids an organisation (or user) may use, for each base entity under control. */
    public void putControlledBDPermTable(String baseEntity, Map<Long, List<Long>> idsByOrg) {
        controlledBDPermTable.put(baseEntity, idsByOrg);
    }

    public Set<String> getAllControlledBDPermTable() {
        return controlledBDPermTable.keySet();
    }

    public List<Long> getControlledBDPermTable(String baseEntity, Long orgId) {
        Map<Long, List<Long>> idsByOrg = controlledBDPermTable.get(baseEntity);
        return idsByOrg == null || orgId == null ? null : idsByOrg.get(orgId);
    }

    /** The ids a data rule allows, by main entity and then by "baseEntity#columnKey". */
    public void addDataRulePermBasedata(String mainEntity, String baseEntity, String columnKey, Set<Object> ids) {
        dataRulePermBasedata.computeIfAbsent(mainEntity, k -> new ConcurrentHashMap<>()).put(baseEntity + '#' + columnKey, ids);
    }

    public Map<String, Map<String, Set<Object>>> getAllDataRulePermBasedata() {
        return dataRulePermBasedata;
    }

    public Set<Object> getDataRulePermBasedata(String mainEntity, String baseEntity, String fieldKey) {
        // the column key is the field key, or the field key with the format after a dot
        return dataRulePermBasedata.getOrDefault(mainEntity, Map.of()).entrySet().stream()
                .filter(e -> e.getKey().equals(baseEntity + '#' + fieldKey) || e.getKey().startsWith(baseEntity + '#' + fieldKey + '.'))
                .map(Map.Entry::getValue).findFirst().orElse(null);
    }
}
