// Stand-in for the Paper API (org.bukkit.entity.Tameable): only what this plug-in calls.
package org.bukkit.entity;

public interface Tameable extends Animals {
    AnimalTamer getOwner();
    boolean isTamed();
}
