package be.belvino.util;

public class Helper {
    // do not instanciate me
    private Helper() { }

    /**
     * Null-safe equality: two nulls are equal.
     */
    public static boolean equals(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
