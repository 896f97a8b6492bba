/*
 * Yields plain int values, as MapIntObject.keyIterator does over its keys.
 */
package be.belvino.util.data;

public interface IntIterator {
    boolean hasNext();

    int next();
}
