/*
 * Stand-in for the HR platform's data service of one entity, reading the host's data store.
 */
package kd.hr.hbp.business.servicehelper;

import java.util.Arrays;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class HRBaseServiceHelper {

    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public DynamicObject loadSingle(Object id) {
        return BusinessDataServiceHelper.loadSingle(id, entityName);
    }

    public DynamicObject[] loadDynamicObjectArray(Object[] ids) {
        return Arrays.stream(ids).map(this::loadSingle).filter(Objects::nonNull).toArray(DynamicObject[]::new);
    }
}
