// Stand-in for the Paper API (org.bukkit.block.data.Ageable): only what this plug-in calls.
package org.bukkit.block.data;

public interface Ageable extends BlockData {
    int getAge();
    int getMaximumAge();
}
