// Stand-in for the Paper API (org.bukkit.entity.AbstractArrow): only what this plug-in calls.
package org.bukkit.entity;

public interface AbstractArrow extends Projectile {
    void setDamage(double damage);
    void setPickupStatus(PickupStatus status);
    void setCritical(boolean critical);
    void setPierceLevel(int level);
    boolean isInBlock();

    enum PickupStatus { DISALLOWED }
}
