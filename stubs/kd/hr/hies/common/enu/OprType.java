/*
 * Stand-in for the HR import library's operation types.
 */
package kd.hr.hies.common.enu;

public enum OprType {
    EXPORT("export");

    private final String value;

    OprType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
