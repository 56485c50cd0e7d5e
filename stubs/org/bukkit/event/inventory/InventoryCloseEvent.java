// Stand-in for the Paper API (org.bukkit.event.inventory.InventoryCloseEvent): only what this plug-in calls.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.InventoryView;

public class InventoryCloseEvent extends InventoryEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }

    private final Reason reason;

    public InventoryCloseEvent(InventoryView transaction, Reason reason) {
        super(transaction);
        this.reason = reason;
    }

    public HumanEntity getPlayer() { return transaction.getPlayer(); }
    public Reason getReason() { return reason; }

    public enum Reason { PLAYER, PLUGIN, OPEN_NEW, DISCONNECT }
}
