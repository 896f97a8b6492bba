package be.belvino.util;

import java.util.StringTokenizer;

/**
 * Splits a string on one separator character; empty tokens are skipped.
 */
public class Tokenizer {
    private final StringTokenizer tokenizer;

    public Tokenizer(String s, char separator) {
        tokenizer = new StringTokenizer(s, String.valueOf(separator));
    }

    public boolean hasMoreTokens() {
        return tokenizer.hasMoreTokens();
    }

    public String nextToken() {
        return tokenizer.nextToken();
    }
}
