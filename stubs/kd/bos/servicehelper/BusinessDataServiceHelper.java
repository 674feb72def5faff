/*
 * Stand-in for the host platform's data service: an in-memory store of records per entity, which
 * the host fills with save and the code reads with equality filters.
 */
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    private static final Map<String, List<DynamicObject>> STORE = new ConcurrentHashMap<>();

    public static void save(DynamicObject... records) {
        for (DynamicObject record : records) {
            List<DynamicObject> list = STORE.computeIfAbsent(record.getDataEntityType().getName(), k -> new CopyOnWriteArrayList<>());
            list.removeIf(old -> Objects.equals(old.get("id"), record.get("id")));
            list.add(record);
        }
    }

    /**
     * The stub ignores selectProperties and hands back each matching record with all its
     * properties, while the platform's service loads only the fields listed there.
     */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return STORE.getOrDefault(entityName, List.of()).stream()
                .filter(record -> filters == null || Arrays.stream(filters).allMatch(filter -> filter.test(record)))
                .toArray(DynamicObject[]::new);
    }

    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        DynamicObject[] records = load(entityName, "", filters);
        return records.length == 0 ? null : records[0];
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return loadSingle(entityName, new QFilter[]{new QFilter("id", "=", pk)});
    }
}
