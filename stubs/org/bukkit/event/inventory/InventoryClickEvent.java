// Stand-in for the Paper API (org.bukkit.event.inventory.InventoryClickEvent): only what this plug-in calls.
package org.bukkit.event.inventory;

import org.bukkit.event.HandlerList;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends InventoryInteractEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }

    private final int rawSlot;
    private final ClickType click;
    private final int hotbarKey;

    /** hotbarKey: the hotbar slot of a NUMBER_KEY click, else -1. */
    public InventoryClickEvent(InventoryView view, int rawSlot, ClickType click, int hotbarKey) {
        super(view);
        this.rawSlot = rawSlot;
        this.click = click;
        this.hotbarKey = hotbarKey;
    }

    public int getRawSlot() { return rawSlot; }
    public int getSlot() { return transaction.convertSlot(rawSlot); }
    public ClickType getClick() { return click; }
    public boolean isShiftClick() { return click.isShiftClick(); }
    public int getHotbarButton() { return hotbarKey; }
    public Inventory getClickedInventory() { return transaction.getInventory(rawSlot); }
    public ItemStack getCursor() { return transaction.getCursor(); }

    public ItemStack getCurrentItem() {
        Inventory clicked = getClickedInventory();
        return clicked == null ? null : clicked.getItem(getSlot());
    }

    /**
     * A click outside the window drops the item here, so getCurrentItem stays null; Bukkit keeps
     * it in the event and returns it.
     */
    public void setCurrentItem(ItemStack item) {
        Inventory clicked = getClickedInventory();
        if (clicked != null) clicked.setItem(getSlot(), item);
    }
}
