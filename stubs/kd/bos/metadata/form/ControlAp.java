/*
 * Stand-in for the host platform's control metadata. The host registers each form's controls
 * here; a view of the form shows them.
 */
package kd.bos.metadata.form;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.control.Control;

public class ControlAp<T extends Control> {

    private static final Map<String, List<Control>> FORMS = new ConcurrentHashMap<>();

    private final T control;

    public ControlAp(T control) {
        this.control = control;
    }

    public T getControl() {
        return control;
    }

    public static void register(String formId, Control... controls) {
        FORMS.put(formId, List.of(controls));
    }

    public static List<Control> getControls(String formId) {
        return FORMS.getOrDefault(formId, List.of());
    }
}
