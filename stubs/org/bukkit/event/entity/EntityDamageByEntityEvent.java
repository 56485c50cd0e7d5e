// Stand-in for the Paper API (org.bukkit.event.entity.EntityDamageByEntityEvent): only what this plug-in calls.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;

public class EntityDamageByEntityEvent extends EntityDamageEvent {
    private final Entity damager;
    private final boolean critical;

    public EntityDamageByEntityEvent(Entity damager, Entity damagee, DamageCause cause, double damage, boolean critical) {
        super(damagee, cause, damage);
        this.damager = damager;
        this.critical = critical;
    }

    public Entity getDamager() { return damager; }
    public boolean isCritical() { return critical; }
}
