// Stand-in for the Paper API (org.bukkit.event.player.PlayerFishEvent): only what this plug-in calls.
package org.bukkit.event.player;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class PlayerFishEvent extends PlayerEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }

    private boolean cancelled;

    @Override
    public boolean isCancelled() { return cancelled; }
    @Override
    public void setCancelled(boolean cancel) { cancelled = cancel; }

    private final Entity caught;
    private final State state;

    public PlayerFishEvent(Player player, Entity caught, State state) {
        super(player);
        this.caught = caught;
        this.state = state;
    }

    public Entity getCaught() { return caught; }
    public State getState() { return state; }

    /**
     * Two of Bukkit's states only; it also has CAUGHT_ENTITY, IN_GROUND, FAILED_ATTEMPT, REEL_IN
     * and BITE.
     */
    public enum State { FISHING, CAUGHT_FISH }
}
