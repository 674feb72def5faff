/*
 * Stand-in for the host platform's query filter; this stand-in compares with "=" only, on the
 * text of the value.
 */
package kd.bos.orm.query;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {

    private final String property;
    private final Object value;

    public QFilter(String property, String compare, Object value) {
        this.property = property;
        this.value = value;
    }

    public boolean test(DynamicObject record) {
        return Objects.equals(String.valueOf(record.get(property)), String.valueOf(value));
    }
}
