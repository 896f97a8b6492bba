package be.belvino.parser;

import java.text.ParseException;

import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.JexlException;

/**
 * Parses score expressions such as {@code answer == "Paris" ? scoremax : scoremin}.
 */
public class Parser {
    static final JexlEngine ENGINE = new JexlBuilder().create();

    // do not instanciate me
    private Parser() { }

    public static Expression parse(String text) throws ParseException {
        try {
            return new Expression(ENGINE.createExpression(text));
        } catch (JexlException e) {
            throw new ParseException(e.getMessage(), 0);
        }
    }
}
