/*
 * Immutable holder of two values of independent types, read back through getFirst and getSecond;
 * either may be null.
 */
package be.belvino.util.data;

/**
 * Two objects held together.
 */
public class ObjectPair<A, B> {
    private final A first;
    private final B second;

    public ObjectPair(A first, B second) {
        this.first = first;
        this.second = second;
    }

    public A getFirst() {
        return first;
    }

    public B getSecond() {
        return second;
    }
}
