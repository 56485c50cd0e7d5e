// Stand-in for the Paper API (org.bukkit.entity.AnimalTamer): only what this plug-in calls.
package org.bukkit.entity;

public interface AnimalTamer {
}
