// Stand-in for the Paper API (org.bukkit.entity.Monster): only what this plug-in calls.
package org.bukkit.entity;

public interface Monster extends Mob {
}
