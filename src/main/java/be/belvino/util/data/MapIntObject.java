/*
 * Wraps a HashMap with Integer keys so callers pass and receive plain ints. The order of keys from
 * getKeys and keyIterator follows the hash map and is unspecified.
 */
package be.belvino.util.data;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Object values by int key.
 */
public class MapIntObject<V> {
    private final Map<Integer, V> map = new HashMap<Integer, V>();

    public void put(int key, V value) {
        map.put(key, value);
    }

    public V get(int key) {
        return map.get(key);
    }

    public V remove(int key) {
        return map.remove(key);
    }

    public void clear() {
        map.clear();
    }

    public int[] getKeys() {
        int[] keys = new int[map.size()];
        int i = 0;
        for (Integer k : map.keySet()) {
            keys[i++] = k.intValue();
        }
        return keys;
    }

    public IntIterator keyIterator() {
        // The iterator is live over the key set, so a put or remove on this map while iterating
        // may throw ConcurrentModificationException.
        final Iterator<Integer> it = map.keySet().iterator();
        return new IntIterator() {
            public boolean hasNext() {
                return it.hasNext();
            }

            public int next() {
                return it.next().intValue();
            }
        };
    }
}
