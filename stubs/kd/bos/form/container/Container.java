/*
 * Stand-in for the host platform's container control: it holds other controls.
 */
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.form.control.Control;

public class Container extends Control {

    private final List<Control> items = new ArrayList<>();

    public Container(String key, Control... items) {
        super(key);
        this.items.addAll(Arrays.asList(items));
    }

    public List<Control> getItems() {
        return items;
    }

    /**
     * This control or the first one below it with the key.
     */
    public Control find(String key) {
        if (key.equals(getKey())) {
            return this;
        }
        for (Control item : items) {
            Control found = item instanceof Container ? ((Container) item).find(key) : key.equals(item.getKey()) ? item : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
