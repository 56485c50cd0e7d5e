// Stand-in for the Paper API (org.bukkit.persistence.PersistentDataHolder): only what this plug-in calls.
package org.bukkit.persistence;

public interface PersistentDataHolder {
    PersistentDataContainer getPersistentDataContainer();
}
