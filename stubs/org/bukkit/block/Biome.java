// Stand-in for the Paper API (org.bukkit.block.Biome): only what this plug-in calls.
package org.bukkit.block;

import org.bukkit.Keyed;

public interface Biome extends Keyed { }
