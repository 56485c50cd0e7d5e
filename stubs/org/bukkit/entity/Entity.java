// Stand-in for the Paper API (org.bukkit.entity.Entity): only what this plug-in calls.
package org.bukkit.entity;

import java.util.UUID;

import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.metadata.Metadatable;
import org.bukkit.persistence.PersistentDataHolder;
import org.bukkit.util.Vector;

public interface Entity extends Metadatable, CommandSender, PersistentDataHolder {
    UUID getUniqueId();
    Location getLocation();
    World getWorld();
    EntityType getType();
    boolean isValid();
    boolean isDead();
    void remove();
    boolean teleport(Location location);
    void setVelocity(Vector velocity);
    double getHeight();
    Component customName();
    void setGravity(boolean gravity);
    int getFireTicks();
    void setFireTicks(int ticks);
    int getFreezeTicks();
    void setFreezeTicks(int ticks);
    int getMaxFreezeTicks();
    boolean isFrozen();
    void setFallDistance(float distance);
    boolean isInvulnerable();
    boolean isInWater();
    boolean isInRain();
    boolean isInLava();
    boolean isSneaking();
    void setPersistent(boolean persistent);
    void setVisibleByDefault(boolean visible);
}
