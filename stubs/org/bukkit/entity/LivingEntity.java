// Stand-in for the Paper API (org.bukkit.entity.LivingEntity): only what this plug-in calls.
package org.bukkit.entity;

import java.util.Collection;

import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.projectiles.ProjectileSource;

public interface LivingEntity extends Entity, ProjectileSource {
    AttributeInstance getAttribute(Attribute attribute);
    double getHealth();
    void setHealth(double health);
    void damage(double amount);
    void damage(double amount, Entity source);
    boolean addPotionEffect(PotionEffect effect);
    boolean hasPotionEffect(PotionEffectType type);
    void removePotionEffect(PotionEffectType type);
    Collection<PotionEffect> getActivePotionEffects();
    Player getKiller();
    void setNoDamageTicks(int ticks);
    Location getEyeLocation();
    boolean isGliding();
}
