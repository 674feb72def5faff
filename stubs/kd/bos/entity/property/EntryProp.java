/*
 * Stand-in for the host platform's entry property: the rows of a nested entity.
 */
package kd.bos.entity.property;

import kd.bos.entity.EntityType;

public class EntryProp extends FieldProp {

    private final EntityType itemType;

    public EntryProp(EntityType itemType) {
        this.itemType = itemType;
    }

    public EntityType getDynamicCollectionItemPropertyType() {
        return itemType;
    }
}
