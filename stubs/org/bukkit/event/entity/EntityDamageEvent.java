// Stand-in for the Paper API (org.bukkit.event.entity.EntityDamageEvent): only what this plug-in calls.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class EntityDamageEvent extends EntityEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }

    private boolean cancelled;

    @Override
    public boolean isCancelled() { return cancelled; }
    @Override
    public void setCancelled(boolean cancel) { cancelled = cancel; }

    private final DamageCause cause;
    private double damage;

    public EntityDamageEvent(Entity damagee, DamageCause cause, double damage) {
        super(damagee);
        this.cause = cause;
        this.damage = damage;
    }

    public DamageCause getCause() { return cause; }
    public double getDamage() { return damage; }
    /**
     * This setter only stores the new value, whereas Paper's setDamage also rescales the event's
     * other damage modifiers to match the new raw damage.
     */
    public void setDamage(double damage) { this.damage = damage; }
    /** The stand-in applies no armour or effect modifiers: the final damage is the damage. */
    public double getFinalDamage() { return damage; }

    public enum DamageCause { ENTITY_ATTACK, PROJECTILE, FALL, FIRE, MAGIC, CUSTOM, FIRE_TICK, LAVA, ENTITY_EXPLOSION, BLOCK_EXPLOSION, POISON }
}
