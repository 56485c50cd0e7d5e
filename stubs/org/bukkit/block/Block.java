// Stand-in for the Paper API (org.bukkit.block.Block): only what this plug-in calls.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.data.BlockData;
import org.bukkit.metadata.Metadatable;

public interface Block extends Metadatable {
    Material getType();
    Location getLocation();
    byte getLightLevel();
    byte getLightFromSky();
    Biome getBiome();
    BlockData getBlockData();
    Block getRelative(int modX, int modY, int modZ);
    boolean isPassable();
}
