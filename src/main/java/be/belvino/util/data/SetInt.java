package be.belvino.util.data;

import java.util.HashSet;
import java.util.Set;

/**
 * A set of ints.
 */
public class SetInt {
    private final Set<Integer> set = new HashSet<Integer>();

    /**
     * @return true if the value was not yet in the set
     */
    public boolean add(int value) {
        return set.add(value);
    }
}
