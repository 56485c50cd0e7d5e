// Stand-in for the Paper API (org.bukkit.inventory.meta.SkullMeta): only what this plug-in calls.
package org.bukkit.inventory.meta;

import org.bukkit.OfflinePlayer;

public interface SkullMeta extends ItemMeta {
    boolean setOwningPlayer(OfflinePlayer owner);
}
