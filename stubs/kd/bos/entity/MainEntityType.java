/*
 * Stand-in for the host platform's main entity type: the header entity with its entry entities.
 * A base-data entity also names its number and name properties.
 */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class MainEntityType extends EntityType {

    private final Map<String, EntityType> allEntities = new LinkedHashMap<>();

    public MainEntityType(String name, String displayName, IDataEntityProperty... properties) {
        super(name, displayName, properties);
        allEntities.put(name, this);
    }

    public MainEntityType addEntry(EntityType entry) {
        allEntities.put(entry.getName(), entry);
        return this;
    }

    public Map<String, EntityType> getAllEntities() {
        return allEntities;
    }

    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        allEntities.values().forEach(entity -> entity.getProperties().forEach(p -> fields.putIfAbsent(p.getName(), p)));
        return fields;
    }

    public String getNumberProperty() {
        return "number";
    }

    public String getNameProperty() {
        return "name";
    }
}
