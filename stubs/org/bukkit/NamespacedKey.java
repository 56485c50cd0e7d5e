// Stand-in for the Paper API (org.bukkit.NamespacedKey): only what this plug-in calls.
package org.bukkit;

import java.util.Locale;
import java.util.regex.Pattern;

import net.kyori.adventure.key.Key;
import org.bukkit.plugin.Plugin;

public final class NamespacedKey implements Key {
    private static final Pattern NAMESPACE = Pattern.compile("[a-z0-9._-]+");
    private static final Pattern KEY = Pattern.compile("[a-z0-9/._-]+");

    private final String namespace;
    private final String key;

    public NamespacedKey(String namespace, String key) {
        if (!NAMESPACE.matcher(namespace).matches() || !KEY.matcher(key).matches()) {
            throw new IllegalArgumentException("Invalid key: " + namespace + ":" + key);
        }
        this.namespace = namespace;
        this.key = key;
    }

    public NamespacedKey(Plugin plugin, String key) {
        this(plugin.getName().toLowerCase(Locale.ROOT), key);
    }

    public static NamespacedKey minecraft(String key) { return new NamespacedKey(MINECRAFT_NAMESPACE, key); }

    /** "namespace:key", or "key" in the minecraft namespace; null when not a valid key. */
    public static NamespacedKey fromString(String s) {
        // An empty string gives null here, while Bukkit's fromString throws
        // IllegalArgumentException for it.
        int i = s.indexOf(':');
        String ns = i <= 0 ? MINECRAFT_NAMESPACE : s.substring(0, i);
        String k = s.substring(i + 1);
        return NAMESPACE.matcher(ns).matches() && KEY.matcher(k).matches() ? new NamespacedKey(ns, k) : null;
    }

    public String getNamespace() { return namespace; }
    public String getKey() { return key; }

    @Override
    public String namespace() { return namespace; }

    @Override
    public String value() { return key; }

    @Override
    public String asString() { return namespace + ":" + key; }

    /**
     * Any adventure Key with the same namespace and value counts as equal here, while Bukkit's
     * equals accepts only another NamespacedKey.
     */
    @Override
    public boolean equals(Object o) { return o instanceof Key k && namespace.equals(k.namespace()) && key.equals(k.value()); }

    @Override
    public int hashCode() { return 31 * namespace.hashCode() + key.hashCode(); }

    @Override
    public String toString() { return asString(); }
}
