/*
 * Stand-in for the host platform's form view.
 */
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {

    String getPageId();

    String getEntityId();

    IDataModel getModel();

    FormShowParameter getFormShowParameter();

    Control getRootControl();

    <T extends Control> T getControl(String key);

    <T> T getService(Class<T> type);

    IPageCache getPageCache();

    IFormView getView(String pageId);

    void showForm(FormShowParameter parameter);

    void sendFormAction(IFormView view);

    void updateView(String key);
}
