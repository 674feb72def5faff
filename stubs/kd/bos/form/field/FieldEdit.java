/*
 * Stand-in for the host platform's field editors; the edit type tells a telephone or e-mail
 * editor from a plain one.
 */
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class FieldEdit extends Control {

    private final String editType;

    public FieldEdit(String key, String editType) {
        super(key);
        this.editType = editType;
    }

    public String getEditType() {
        return editType;
    }
}
