/*
 * Stand-in for the host platform's parsed expression; parsing is handed on to Apache Commons JEXL,
 * and its variables are the dotted names the expression reads.
 */
package kd.bos.entity.formula;

import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlException;

public class BOSExpression {

    private final String expression;
    private Set<String> vars = Set.of();
    private boolean error;

    public BOSExpression(String expression) {
        this.expression = expression;
        try {
            vars = new JexlBuilder().create().createScript(expression).getVariables().stream()
                    .map(path -> String.join(".", path)).collect(Collectors.toSet());
        } catch (JexlException e) {
            error = true;
        }
    }

    public String getExpression() {
        return expression;
    }

    public String getExpr() {
        return expression;
    }

    public Set<String> getVars() {
        return vars;
    }

    public boolean isError() {
        return error;
    }

    @Override
    public String toString() {
        return expression;
    }
}
