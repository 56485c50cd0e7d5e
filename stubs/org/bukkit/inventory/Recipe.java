// Stand-in for the Paper API (org.bukkit.inventory.Recipe): only what this plug-in calls.
package org.bukkit.inventory;

public interface Recipe {
    ItemStack getResult();
}
