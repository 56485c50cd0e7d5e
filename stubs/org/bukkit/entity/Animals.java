// Stand-in for the Paper API (org.bukkit.entity.Animals): only what this plug-in calls.
package org.bukkit.entity;

public interface Animals extends Mob {
}
