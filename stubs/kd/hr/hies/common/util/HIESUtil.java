/*
 * Stand-in for the HR import library's general helpers.
 */
package kd.hr.hies.common.util;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.mvc.form.DataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.MetadataServiceHelper;

public class HIESUtil {

    /** A new view of a form with an empty record. */
    public static IFormView createEntityFormView(String formId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        return new FormView(parameter, new DataModel(MetadataServiceHelper.getDataEntityType(formId)));
    }

    /** The part after "##" of "name##key", the text itself without "##", "" for null. */
    public static String getSplitValue(String value) {
        if (value == null) {
            return "";
        }
        return value.contains("##") ? value.substring(value.lastIndexOf("##") + 2) : value;
    }

    /** The column letters of a 1-based column number: 1 gives A, 27 gives AA. */
    public static String tranDecimalToBase26(int number) {
        StringBuilder letters = new StringBuilder();
        for (int rest = number; rest > 0; rest = (rest - 1) / 26) {
            letters.insert(0, (char) ('A' + (rest - 1) % 26));
        }
        return letters.toString();
    }

    public static String formatException(Throwable throwable) {
        return throwable == null ? "" : throwable.toString();
    }
}
