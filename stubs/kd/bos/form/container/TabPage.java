/*
 * Stand-in for the host platform's tab page: a container with a caption.
 */
package kd.bos.form.container;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;

public class TabPage extends Container {

    private LocaleString text;

    public TabPage(String key, Control... items) {
        super(key, items);
    }

    public LocaleString getText() {
        return text;
    }

    public void setText(LocaleString text) {
        this.text = text;
    }
}
