// Stand-in for the Paper API (org.bukkit.inventory.InventoryHolder): only what this plug-in calls.
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
