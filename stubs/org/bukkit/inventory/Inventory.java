// Stand-in for the Paper API (org.bukkit.inventory.Inventory): only what this plug-in calls.
package org.bukkit.inventory;

import java.util.HashMap;

public interface Inventory {
    int getSize();
    ItemStack getItem(int index);
    void setItem(int index, ItemStack item);
    /** Returns what did not fit, by argument index. */
    HashMap<Integer, ItemStack> addItem(ItemStack... items);
    ItemStack[] getStorageContents();
    void clear();
    InventoryHolder getHolder();
}
