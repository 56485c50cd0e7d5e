// Stand-in for UniItem (io.github.projectunified.uniitem.all.AllItemProvider): only what this plug-in calls.
package io.github.projectunified.uniitem.all;

import io.github.projectunified.uniitem.api.ItemKey;
import io.lumine.mythic.bukkit.MythicBukkit;

import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Serves the items of the item plug-ins found on the server when it is built: here only
 * MythicMobs (types "mythicmobs" and "mm"), through its item manager.
 */
public final class AllItemProvider {

    private final List<String> types = Bukkit.getPluginManager().isPluginEnabled("MythicMobs")
            ? List.of("mythicmobs", "mm") : List.of();

    public List<String> availableTypes() {
        return types;
    }

    /** Null when the type is not served or the id unknown. */
    public ItemStack item(ItemKey key, Player player) {
        if (!types.contains(key.type().toLowerCase(Locale.ROOT))) return null;
        return MythicBukkit.inst().getItemManager().getItemStack(key.id());
    }

    /** Null when no served plug-in knows the item. */
    public ItemKey key(ItemStack item) {
        if (types.isEmpty()) return null;
        String id = MythicBukkit.inst().getItemManager().getMythicTypeFromItem(item);
        return id == null ? null : new ItemKey(types.getFirst(), id);
    }
}
