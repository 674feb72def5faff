/*
 * Stand-in for the host platform's form controller.
 */
package kd.bos.mvc.form;

public interface IFormController {

    void registerListener();
}
