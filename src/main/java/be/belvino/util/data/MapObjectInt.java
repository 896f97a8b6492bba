package be.belvino.util.data;

import java.util.HashMap;
import java.util.Map;

/**
 * Int values by object key.
 */
public class MapObjectInt<K> {
    private final Map<K, Integer> map = new HashMap<K, Integer>();

    public void put(K key, int value) {
        map.put(key, value);
    }

    /**
     * @return the value of key, or def when it has none
     */
    public int get(K key, int def) {
        Integer v = map.get(key);
        return v == null ? def : v.intValue();
    }

    /**
     * The keys, in the given array when it is large enough.
     */
    public K[] keys(K[] array) {
        return map.keySet().toArray(array);
    }

    public int size() {
        return map.size();
    }

    public void remove(K key) {
        map.remove(key);
    }

    public void clear() {
        map.clear();
    }
}
