/*
 * Stand-in for the host platform's root control of a form.
 */
package kd.bos.form.container;

import kd.bos.form.control.Control;

public class FormRoot extends Container {

    public FormRoot(Control... items) {
        super("root", items);
    }
}
