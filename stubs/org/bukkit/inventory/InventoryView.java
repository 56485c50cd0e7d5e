// Stand-in for the Paper API (org.bukkit.inventory.InventoryView): only what this plug-in calls.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

public interface InventoryView {
    Inventory getTopInventory();
    Inventory getBottomInventory();
    HumanEntity getPlayer();
    ItemStack getCursor();
    void setCursor(ItemStack item);
    /** The inventory that holds this raw slot, or null outside the window. */
    Inventory getInventory(int rawSlot);
    /** The raw slot as a slot index of its own inventory. */
    int convertSlot(int rawSlot);
}
