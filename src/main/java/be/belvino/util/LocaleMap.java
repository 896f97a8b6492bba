/*
 * Keeps values by locale in insertion order. getLocales, asMap and getValues build new collections
 * on each call, so changing them leaves this map alone, while iterator walks the live entries.
 */
package be.belvino.util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Values by locale, the null locale holding the untranslated default. get falls back from a locale
 * to the same without variant, to its language alone, then to the null locale.
 */
public class LocaleMap<T> implements Iterable<Map.Entry<Locale, T>> {

    /**
     * Orders locales by their "fr-BE" text, so fr sorts before fr-BE, which sorts before nl.
     */
    public static final Comparator<Locale> LOCALE_COMPARATOR = new Comparator<Locale>() {
        public int compare(Locale l1, Locale l2) {
            return StringHelper.localeToString(l1).compareTo(StringHelper.localeToString(l2));
        }
    };

    /**
     * LinkedHashMap keeps insertion order and accepts the null key that holds the default.
     */
    private final Map<Locale, T> map = new LinkedHashMap<Locale, T>();

    public LocaleMap() {
    }

    public LocaleMap(LocaleMap<T> copy) {
        map.putAll(copy.map);
    }

    public void put(Locale l, T value) {
        map.put(l, value);
    }

    /**
     * Example: with fr and null stored, fr_BE_x misses on the exact key and on fr_BE, then matches
     * fr. containsKey decides each step, so a locale mapped to null stops the fallback and returns
     * null. A null argument goes straight to the default, and with no default stored the result is
     * null.
     */
    public T get(Locale l) {
        if (l != null) {
            if (map.containsKey(l)) return map.get(l);
            Locale country = new Locale(l.getLanguage(), l.getCountry());
            if (map.containsKey(country)) return map.get(country);
            Locale language = new Locale(l.getLanguage());
            if (map.containsKey(language)) return map.get(language);
        }
        return map.get(null);
    }

    public boolean containsLocale(Locale l) {
        return map.containsKey(l);
    }

    public Set<Locale> getLocales() {
        return new HashSet<Locale>(map.keySet());
    }

    public Map<Locale, T> asMap() {
        return new LinkedHashMap<Locale, T>(map);
    }

    public List<T> getValues() {
        return new ArrayList<T>(map.values());
    }

    public void clear() {
        map.clear();
    }

    public void putAll(Map<Locale, ? extends T> m) {
        map.putAll(m);
    }

    public void putAll(LocaleMap<? extends T> m) {
        map.putAll(m.map);
    }

    public T remove(Locale l) {
        return map.remove(l);
    }

    public boolean isEmpty() {
        return map.isEmpty();
    }

    public Iterator<Map.Entry<Locale, T>> iterator() {
        return map.entrySet().iterator();
    }
}
