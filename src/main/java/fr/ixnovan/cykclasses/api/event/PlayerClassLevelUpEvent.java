/*
 * Bukkit player event reporting a class level change as an old and new level pair, raised once the
 * level is already applied. It cannot be cancelled, and listeners are reached through one static
 * handler list that every instance shares.
 */
package fr.ixnovan.cykclasses.api.event;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;

/** Montée de niveau de classe d'un joueur, une fois appliquée. */
public final class PlayerClassLevelUpEvent extends PlayerEvent {

    private static final HandlerList HANDLERS = new HandlerList();

    private final int oldLevel;
    private final int newLevel;

    public PlayerClassLevelUpEvent(Player player, int oldLevel, int newLevel) {
        super(player);
        this.oldLevel = oldLevel;
        this.newLevel = newLevel;
    }

    public int getOldLevel() {
        return oldLevel;
    }

    public int getNewLevel() {
        return newLevel;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
