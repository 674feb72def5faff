/*
 * Stand-in for the host platform's date (or time) range editor: a start and an end field.
 */
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class DateRangeEdit extends Control {

    private final String startKey;
    private final String endKey;
    private final boolean time;

    public DateRangeEdit(String key, String startKey, String endKey, boolean time) {
        super(key);
        this.startKey = startKey;
        this.endKey = endKey;
        this.time = time;
    }

    public String getStartKey() {
        return startKey;
    }

    public String getEndKey() {
        return endKey;
    }

    public boolean isTime() {
        return time;
    }
}
