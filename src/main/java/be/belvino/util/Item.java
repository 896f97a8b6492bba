/*
 * Immutable holder of an int id and a name, both fixed at construction.
 */
package be.belvino.util;

/**
 * An id and a name.
 */
public class Item {
    private final int id;
    private final String name;

    public Item(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
