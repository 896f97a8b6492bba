/*
 * Evaluates a parsed JEXL expression to a double. Parser creates each instance with its shared
 * ENGINE, evaluateToDouble resolves every variable through the caller's FunctionsVariableSet, and
 * the same engine's arithmetic converts the result.
 */
package be.belvino.parser;

import org.apache.commons.jexl3.JexlContext;
import org.apache.commons.jexl3.JexlExpression;

/**
 * A parsed expression, evaluated against the variables its caller supplies.
 */
public class Expression {
    private final JexlExpression expression;

    Expression(JexlExpression expression) {
        this.expression = expression;
    }

    public double evaluateToDouble(final FunctionsVariableSet variables) {
        Object result = expression.evaluate(new JexlContext() {
            public Object get(String name) {
                return variables.get(name);
            }

            public boolean has(String name) {
                // Claiming every name sends each lookup to get, so an unknown name reads as the
                // set's null.
                return true;
            }

            public void set(String name, Object value) {
                throw new UnsupportedOperationException("expressions cannot assign " + name);
            }
        });
        return Parser.ENGINE.getArithmetic().toDouble(result);
    }
}
