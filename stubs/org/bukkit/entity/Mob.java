// Stand-in for the Paper API (org.bukkit.entity.Mob): only what this plug-in calls.
package org.bukkit.entity;

public interface Mob extends LivingEntity {
    LivingEntity getTarget();
    void setTarget(LivingEntity target);
}
