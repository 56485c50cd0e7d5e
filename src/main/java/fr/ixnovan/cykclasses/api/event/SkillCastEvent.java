package fr.ixnovan.cykclasses.api.event;

import fr.ixnovan.cykclasses.model.SkillDefinition;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;

/**
 * Lancer d'une compétence, après les contrôles de niveau et de recharge et avant le paiement :
 * annulable, et son coût en mana est celui qui sera prélevé.
 */
public final class SkillCastEvent extends PlayerEvent implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();

    private final SkillDefinition skill;
    private double manaCost;
    private boolean cancelled;

    public SkillCastEvent(Player player, SkillDefinition skill, double manaCost) {
        super(player);
        this.skill = skill;
        this.manaCost = manaCost;
    }

    public SkillDefinition getSkill() {
        return skill;
    }

    public double getManaCost() {
        return manaCost;
    }

    public void setManaCost(double manaCost) {
        this.manaCost = manaCost;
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
