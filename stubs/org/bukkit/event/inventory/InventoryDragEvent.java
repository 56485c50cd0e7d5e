// Stand-in for the Paper API (org.bukkit.event.inventory.InventoryDragEvent): only what this plug-in calls.
package org.bukkit.event.inventory;

import java.util.Map;
import java.util.Set;

import org.bukkit.event.HandlerList;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryDragEvent extends InventoryInteractEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }

    private final ItemStack oldCursor;
    private final Map<Integer, ItemStack> newItems;

    /** newItems: raw slot to the item it will hold. */
    public InventoryDragEvent(InventoryView view, ItemStack oldCursor, Map<Integer, ItemStack> newItems) {
        super(view);
        this.oldCursor = oldCursor;
        this.newItems = newItems;
    }

    public ItemStack getOldCursor() { return oldCursor; }
    public Map<Integer, ItemStack> getNewItems() { return newItems; }
    public Set<Integer> getRawSlots() { return newItems.keySet(); }
}
