/*
 * Stand-in for the host platform's key and value pair (a column key and its caption).
 */
package kd.bos.entity.datamodel;

public class KeyValue {

    private final String key;
    private Object value;

    public KeyValue(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
