// Stand-in for the Paper API (org.bukkit.persistence.PersistentDataContainer): only what this plug-in calls.
package org.bukkit.persistence;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.bukkit.NamespacedKey;

/** A class here (an interface in Paper): the map-backed store that stand-in items and entities hold. */
public class PersistentDataContainer {
    private final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        // The type argument is ignored here, so the value is stored exactly as passed, while Paper
        // first turns it into its primitive form through the type's toPrimitive.
        values.put(key, Objects.requireNonNull(value, "value"));
    }

    public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
        return type.getPrimitiveType().isInstance(values.get(key));
    }

    /** Null when absent; a value stored under another type is an error, as in Paper. */
    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object v = values.get(key);
        if (v != null && !type.getPrimitiveType().isInstance(v)) {
            throw new IllegalArgumentException("The value at " + key + " is not a " + type.getPrimitiveType().getSimpleName());
        }
        return type.getComplexType().cast(v);
    }

    public <P, C> C getOrDefault(NamespacedKey key, PersistentDataType<P, C> type, C defaultValue) {
        C v = get(key, type);
        return v != null ? v : defaultValue;
    }

    public void remove(NamespacedKey key) { values.remove(key); }
    public Set<NamespacedKey> getKeys() { return Set.copyOf(values.keySet()); }

    public void copyTo(PersistentDataContainer other, boolean replace) {
        values.forEach((k, v) -> {
            if (replace || !other.values.containsKey(k)) other.values.put(k, v instanceof byte[] b ? b.clone() : v);
        });
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PersistentDataContainer c && values.keySet().equals(c.values.keySet())
                && values.keySet().stream().allMatch(k -> Objects.deepEquals(values.get(k), c.values.get(k)));
    }

    @Override
    public int hashCode() {
        int h = 0;
        for (Map.Entry<NamespacedKey, Object> e : values.entrySet()) {
            h += e.getKey().hashCode() ^ (e.getValue() instanceof byte[] b ? Arrays.hashCode(b) : e.getValue().hashCode());
        }
        return h;
    }
}
