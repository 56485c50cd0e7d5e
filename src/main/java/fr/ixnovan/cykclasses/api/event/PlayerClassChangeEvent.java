package fr.ixnovan.cykclasses.api.event;

import fr.ixnovan.cykclasses.model.RpgClass;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;

/**
 * Changement de classe (ou de sous-classe) d'un joueur, avant qu'il ne s'applique.
 * {@code oldClass} est null sans classe précédente ; {@code newClass} est null pour une réinitialisation.
 */
public final class PlayerClassChangeEvent extends PlayerEvent implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();

    private final RpgClass oldClass;
    private final RpgClass newClass;
    private boolean cancelled;

    public PlayerClassChangeEvent(Player player, RpgClass oldClass, RpgClass newClass) {
        super(player);
        this.oldClass = oldClass;
        this.newClass = newClass;
    }

    public RpgClass getOldClass() {
        return oldClass;
    }

    public RpgClass getNewClass() {
        return newClass;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
