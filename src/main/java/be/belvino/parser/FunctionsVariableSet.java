package be.belvino.parser;

/**
 * Supplies the variables of an expression by name; null for a name it does not know.
 */
public interface FunctionsVariableSet {
    Object get(String name);
}
