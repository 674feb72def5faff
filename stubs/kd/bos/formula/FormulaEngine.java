/*
 * Stand-in for the host platform's formula engine; evaluation is handed on to Apache Commons JEXL,
 * with the variables under their dotted names.
 */
package kd.bos.formula;

import java.util.Map;

import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.MapContext;

public class FormulaEngine {

    public static Object execExcelFormula(String expression, Map<String, Object> variables) {
        return new JexlBuilder().create().createScript(expression).execute(new MapContext(variables));
    }
}
