// Stand-in for the Paper API (org.bukkit.OfflinePlayer): only what this plug-in calls.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    UUID getUniqueId();
    String getName();
    boolean isOnline();
}
