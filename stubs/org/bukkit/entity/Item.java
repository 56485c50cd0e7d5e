// Stand-in for the Paper API (org.bukkit.entity.Item): only what this plug-in calls.
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

public interface Item extends Entity {
    ItemStack getItemStack();
}
