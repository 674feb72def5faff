/*
 * Stand-in for the host platform's data entity: a map of property values with the entity type it
 * belongs to. A dotted key ("entity.number") reads through a referenced object.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.EntityType;

public class DynamicObject {

    private final EntityType type;
    private final Map<String, Object> values = new HashMap<>();

    public DynamicObject(EntityType type) {
        this.type = type;
    }

    public EntityType getDataEntityType() {
        return type;
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name) || (type != null && type.getProperty(name) != null);
    }

    public Object get(String key) {
        if (!values.containsKey(key) && key.contains(".")) {
            Object ref = values.get(key.substring(0, key.indexOf('.')));
            return ref instanceof DynamicObject ? ((DynamicObject) ref).get(key.substring(key.indexOf('.') + 1)) : null;
        }
        return values.get(key);
    }

    /**
     * Any key is kept here, even with a null type, and get gives null for unknown ones; the
     * platform's DynamicObject throws for a name its type lacks.
     */
    public void set(String key, Object value) {
        values.put(key, value);
    }

    public String getString(String key) {
        Object value = get(key);
        return value == null ? null : value.toString();
    }

    public long getLong(String key) {
        Object value = get(key);
        return value == null ? 0L : new BigDecimal(value.toString()).longValue();
    }

    public boolean getBoolean(String key) {
        Object value = get(key);
        return value != null && Boolean.parseBoolean(value.toString());
    }

    public DynamicObjectCollection getDynamicObjectCollection(String key) {
        return (DynamicObjectCollection) values.computeIfAbsent(key, k -> new DynamicObjectCollection());
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
