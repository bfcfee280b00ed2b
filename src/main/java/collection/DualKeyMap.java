package collection;

import java.util.AbstractMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * A map keyed by a pair of keys, in insertion order. Its entries name each pair by one string.
 */
public class DualKeyMap<K1, K2, V> {
    private final Map<K1, Map<K2, V>> map = new LinkedHashMap<>();

    public boolean containsKey(K1 key1, K2 key2) {
        Map<K2, V> inner = map.get(key1);
        return inner != null && inner.containsKey(key2);
    }

    public V get(K1 key1, K2 key2) {
        Map<K2, V> inner = map.get(key1);
        return inner != null ? inner.get(key2) : null;
    }

    public void put(K1 key1, K2 key2, V value) {
        map.computeIfAbsent(key1, k -> new LinkedHashMap<>()).put(key2, value);
    }

    public Set<Map.Entry<String, V>> entrySet() {
        Set<Map.Entry<String, V>> entries = new LinkedHashSet<>();
        for (Map.Entry<K1, Map<K2, V>> outer : map.entrySet()) {
            for (Map.Entry<K2, V> inner : outer.getValue().entrySet()) {
                String key = Objects.toString(outer.getKey()) + "\u0000" + Objects.toString(inner.getKey());
                entries.add(new AbstractMap.SimpleImmutableEntry<>(key, inner.getValue()));
            }
        }
        return entries;
    }
}
