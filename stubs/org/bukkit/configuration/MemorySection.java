// Stand-in for the Paper API (org.bukkit.configuration.MemorySection): only what this plug-in calls.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A section of values by key; paths join keys with '.', so a key such as "mythic:zombie" stays whole.
 * One-argument getters fall back on the root's defaults at the same path, two-argument ones on the given default.
 */
public class MemorySection implements ConfigurationSection {
    private final Map<String, Object> map = new LinkedHashMap<>();
    private final MemorySection root;
    private final String path;

    protected MemorySection() {
        root = this;
        path = "";
    }

    private MemorySection(MemorySection parent, String name) {
        root = parent.root;
        path = parent.path.isEmpty() ? name : parent.path + "." + name;
    }

    @Override
    public Set<String> getKeys(boolean deep) { return new LinkedHashSet<>(getValues(deep).keySet()); }

    @Override
    public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> out = new LinkedHashMap<>();
        map.forEach((k, v) -> {
            out.put(k, v);
            if (deep && v instanceof MemorySection s) s.getValues(true).forEach((k2, v2) -> out.put(k + "." + k2, v2));
        });
        return out;
    }

    @Override
    public boolean contains(String path) { return get(path) != null; }

    @Override
    public boolean isSet(String path) { return get(path, null) != null; }

    @Override
    public Object get(String path) { return get(path, defaultValue(path)); }

    private Object get(String path, Object def) {
        // An empty path looks up the key "" here, while Bukkit's get returns the section itself
        // for it.
        String[] keys = path.split("\\.", -1);
        MemorySection s = this;
        for (int i = 0; i < keys.length - 1; i++) {
            if (!(s.map.get(keys[i]) instanceof MemorySection child)) return def;
            s = child;
        }
        Object v = s.map.get(keys[keys.length - 1]);
        return v != null ? v : def;
    }

    /** A null value removes the path; maps and sections are stored as (copied) child sections. */
    @Override
    public void set(String path, Object value) {
        // Bukkit's set stores a Map or a section object as given rather than as a new child
        // section, so in Bukkit getConfigurationSection gives null for a path holding a Map that
        // was set there.
        String[] keys = path.split("\\.", -1);
        MemorySection s = this;
        for (int i = 0; i < keys.length - 1; i++) {
            Object next = s.map.get(keys[i]);
            if (!(next instanceof MemorySection)) {
                if (value == null) return;
                next = new MemorySection(s, keys[i]);
                s.map.put(keys[i], next);
            }
            s = (MemorySection) next;
        }
        String key = keys[keys.length - 1];
        if (value == null) s.map.remove(key);
        else s.map.put(key, s.wrap(key, value));
    }

    @Override
    public String getString(String path) {
        Object def = defaultValue(path);
        return getString(path, def == null ? null : def.toString());
    }

    @Override
    public String getString(String path, String def) {
        Object v = get(path, null);
        return v == null || v instanceof ConfigurationSection ? def : v.toString();
    }

    @Override
    public int getInt(String path) { return getInt(path, defaultValue(path) instanceof Number n ? n.intValue() : 0); }

    @Override
    public int getInt(String path, int def) { return get(path, null) instanceof Number n ? n.intValue() : def; }

    @Override
    public double getDouble(String path) { return getDouble(path, defaultValue(path) instanceof Number n ? n.doubleValue() : 0); }

    @Override
    public double getDouble(String path, double def) { return get(path, null) instanceof Number n ? n.doubleValue() : def; }

    @Override
    public boolean getBoolean(String path, boolean def) { return get(path, null) instanceof Boolean b ? b : def; }

    @Override
    public long getLong(String path, long def) { return get(path, null) instanceof Number n ? n.longValue() : def; }

    @Override
    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        for (Object o : list(path)) {
            if (o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character) out.add(o.toString());
        }
        return out;
    }

    @Override
    public List<Integer> getIntegerList(String path) {
        List<Integer> out = new ArrayList<>();
        // Only numbers are kept here, while Bukkit's getIntegerList also parses numeric strings
        // and turns characters into their char values.
        for (Object o : list(path)) if (o instanceof Number n) out.add(n.intValue());
        return out;
    }

    @Override
    public List<Double> getDoubleList(String path) {
        List<Double> out = new ArrayList<>();
        // As with getIntegerList, Bukkit's getDoubleList also parses numeric strings and takes
        // characters, while this stub keeps only numbers.
        for (Object o : list(path)) if (o instanceof Number n) out.add(n.doubleValue());
        return out;
    }

    @Override
    public List<Map<?, ?>> getMapList(String path) {
        List<Map<?, ?>> out = new ArrayList<>();
        for (Object o : list(path)) if (o instanceof Map<?, ?> m) out.add(m);
        return out;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection s ? s : null;
    }

    /** Replaces the content with these values, keys taken whole. */
    protected void setValues(Map<?, ?> values) {
        map.clear();
        values.forEach((k, v) -> {
            if (v != null) map.put(String.valueOf(k), wrap(String.valueOf(k), v));
        });
    }

    /** Adds what this section lacks from {@code from}, descending into the sections both have. */
    protected void addMissing(ConfigurationSection from) {
        from.getValues(false).forEach((k, theirs) -> {
            Object mine = map.get(k);
            if (mine == null) map.put(k, wrap(k, theirs));
            else if (mine instanceof MemorySection s && theirs instanceof ConfigurationSection t) s.addMissing(t);
        });
    }

    /** The content as nested plain maps, for writing out. */
    protected Map<String, Object> toMap() {
        Map<String, Object> out = new LinkedHashMap<>();
        map.forEach((k, v) -> out.put(k, v instanceof MemorySection s ? s.toMap() : v));
        return out;
    }

    private Object wrap(String key, Object value) {
        Map<?, ?> values = value instanceof ConfigurationSection cs ? cs.getValues(false) : value instanceof Map<?, ?> m ? m : null;
        if (values == null) return value;
        MemorySection child = new MemorySection(this, key);
        child.setValues(values);
        return child;
    }

    private List<?> list(String path) { return get(path) instanceof List<?> l ? l : List.of(); }

    private Object defaultValue(String path) {
        Configuration defaults = root instanceof Configuration c ? c.getDefaults() : null;
        return defaults == null ? null : defaults.get(this.path.isEmpty() ? path : this.path + "." + path);
    }
}
