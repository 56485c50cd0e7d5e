// Stand-in for the Paper API (org.bukkit.entity.ArmorStand): only what this plug-in calls.
package org.bukkit.entity;

public interface ArmorStand extends LivingEntity {
}
