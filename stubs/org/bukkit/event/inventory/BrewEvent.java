// Stand-in for the Paper API (org.bukkit.event.inventory.BrewEvent): only what this plug-in calls.
package org.bukkit.event.inventory;

import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.block.BlockEvent;
import org.bukkit.inventory.ItemStack;

public class BrewEvent extends BlockEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }

    private boolean cancelled;

    @Override
    public boolean isCancelled() { return cancelled; }
    @Override
    public void setCancelled(boolean cancel) { cancelled = cancel; }

    private final List<ItemStack> results;

    /**
     * Keeps no brewer inventory or fuel level, which Bukkit gives through getContents and
     * getFuelLevel.
     */
    public BrewEvent(Block brewer, List<ItemStack> results) {
        super(brewer);
        this.results = results;
    }

    public List<ItemStack> getResults() { return results; }
}
