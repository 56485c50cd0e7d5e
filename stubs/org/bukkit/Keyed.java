// Stand-in for the Paper API (org.bukkit.Keyed): only what this plug-in calls.
package org.bukkit;

public interface Keyed {
    NamespacedKey getKey();
}
