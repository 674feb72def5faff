/*
 * Stand-in for the host platform's permission service: the answers are set by the host. Nothing
 * set means no restriction.
 */
package kd.bos.servicehelper.permission;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class PermissionServiceHelper {

    private static final Map<String, String> DATA_RULES = new ConcurrentHashMap<>();
    private static final Map<String, Map<Long, List<Long>>> CONTROLLED = new ConcurrentHashMap<>();
    private static final Map<String, Set<Object>> BASEDATA_RULES = new ConcurrentHashMap<>();
    private static final Map<String, Set<String>> NO_EDIT_FIELDS = new ConcurrentHashMap<>();

    /** The data rule of a form, an expression over its fields; "1=1" when none is set. */
    public static void setDataRule(String formId, String expression) {
        DATA_RULES.put(formId, expression);
    }

    public static String getDataRule(String formId) {
        return DATA_RULES.getOrDefault(formId, "1=1");
    }

    /** The ids of a base entity under use-organisation control that an organisation may use. */
    public static void setControlledIds(String baseEntity, Long orgId, List<Long> ids) {
        CONTROLLED.computeIfAbsent(baseEntity, k -> new ConcurrentHashMap<>()).put(orgId, ids);
    }

    public static Map<Long, List<Long>> getControlledIds(String baseEntity) {
        return CONTROLLED.get(baseEntity);
    }

    /** The ids a data rule on a base-data field of a form allows. */
    public static void setBaseDataRuleIds(String formId, String baseEntity, String fieldKey, Set<Object> ids) {
        BASEDATA_RULES.put(formId + '#' + baseEntity + '#' + fieldKey, ids);
    }

    public static Set<Object> getBaseDataRuleIds(String formId, String baseEntity, String fieldKey) {
        return BASEDATA_RULES.get(formId + '#' + baseEntity + '#' + fieldKey);
    }

    /** The fields of a form that the user may not change. */
    public static void setNoEditFields(String formId, String... fields) {
        NO_EDIT_FIELDS.put(formId, new HashSet<>(List.of(fields)));
    }

    public static Set<String> getNoEditFields(String formId) {
        return NO_EDIT_FIELDS.getOrDefault(formId, Set.of());
    }
}
