/*
 * Stand-in for the host platform's form engine: a view of one form with its registered controls,
 * data model, page cache and plug-ins. open runs the plug-ins' events in the host's order;
 * showForm opens a list page inside a container of this view and registers it in the session.
 */
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.container.Container;
import kd.bos.form.container.FormRoot;
import kd.bos.form.control.Control;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.form.ControlAp;
import kd.bos.mvc.SessionManager;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

public class FormView implements IFormView, IFormController {

    private final FormShowParameter parameter;
    private final IDataModel model;
    private final FormRoot root;
    private final List<HRDataBaseEdit> plugins = new ArrayList<>();
    private final Map<String, String> cache = new ConcurrentHashMap<>();
    private final IPageCache pageCache = new IPageCache() {
        @Override
        public String get(String key) {
            return cache.get(key);
        }

        @Override
        public void put(String key, String value) {
            cache.put(key, value);
        }
    };

    public FormView(FormShowParameter parameter, IDataModel model) {
        this.parameter = parameter;
        this.model = model;
        if (parameter.getPageId() == null) {
            parameter.setPageId(UUID.randomUUID().toString().replace("-", ""));
        }
        this.root = new FormRoot(ControlAp.getControls(parameter.getFormId()).toArray(new Control[0]));
    }

    public void addPlugin(HRDataBaseEdit plugin) {
        plugin.setView(this);
        plugins.add(plugin);
    }

    /**
     * Opens the form: listeners, pre-open, then data binding.
     */
    public void open() {
        registerListener();
        plugins.forEach(plugin -> plugin.preOpenForm(new PreOpenFormEventArgs(this)));
        plugins.forEach(plugin -> plugin.beforeBindData(new EventObject(this)));
        plugins.forEach(plugin -> plugin.afterBindData(new EventObject(this)));
    }

    @Override
    public void registerListener() {
        plugins.forEach(plugin -> plugin.registerListener(new EventObject(this)));
    }

    @Override
    public String getPageId() {
        return parameter.getPageId();
    }

    @Override
    public String getEntityId() {
        return parameter.getFormId();
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public Control getRootControl() {
        return root;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) root.find(key);
    }

    @Override
    public <T> T getService(Class<T> type) {
        return type.cast(this);
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public IFormView getView(String pageId) {
        return SessionManager.getCurrent().getView(pageId);
    }

    @Override
    public void showForm(FormShowParameter shown) {
        FormView child = new FormView(shown, null);
        if (shown instanceof ListShowParameter) {
            child.root.getItems().add(new BillList("billlistap", ((ListShowParameter) shown).getBillFormId()));
        }
        SessionManager.getCurrent().put(child);
        ((Container) getControl(shown.getOpenStyle().getTargetKey())).getItems().add(child.root);
    }

    @Override
    public void sendFormAction(IFormView view) {
        // the stand-in has no client to send to
    }

    @Override
    public void updateView(String key) {
        // the stand-in has no client to update
    }
}
