// Stand-in server: loads this plug-in as Paper does and drives it from a console; not a Minecraft server.
package standin.server;

import java.util.HashMap;
import java.util.Set;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.Biome;
import org.bukkit.block.Block;
import org.bukkit.block.data.Ageable;
import org.bukkit.block.data.BlockData;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.plugin.Plugin;

/** A view of one position of the world: what is there is kept by the world. */
final class BlockImpl implements Block {

    private static final Set<Material> PASSABLE = Set.of(Material.AIR, Material.WATER, Material.LAVA, Material.TORCH,
            Material.WHEAT, Material.CARROTS, Material.POTATOES, Material.BEETROOTS, Material.NETHER_WART,
            Material.SWEET_BERRY_BUSH, Material.SUGAR_CANE, Material.OAK_SAPLING, Material.SPRUCE_SAPLING,
            Material.BIRCH_SAPLING);

    final WorldImpl world;
    final int x, y, z;

    BlockImpl(WorldImpl world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    private long key() {
        return WorldImpl.key(x, y, z);
    }

    static int maxAge(Material m) {
        return switch (m) {
            case WHEAT, CARROTS, POTATOES -> 7;
            case BEETROOTS, NETHER_WART, SWEET_BERRY_BUSH -> 3;
            case COCOA -> 2;
            default -> -1;
        };
    }

    @Override
    public Material getType() { return world.typeAt(x, y, z); }

    @Override
    public Location getLocation() { return new Location(world, x, y, z); }

    /** Light from the block itself or from the sky, which is 4 at night. */
    @Override
    public byte getLightLevel() {
        int own = switch (getType()) {
            case LAVA -> 15;
            case TORCH -> 14;
            default -> 0;
        };
        return (byte) Math.max(own, world.isDayTime() ? getLightFromSky() : Math.min(4, getLightFromSky()));
    }

    /** 15 under the open sky, 0 under any solid block. */
    @Override
    public byte getLightFromSky() {
        for (long k : world.types.keySet()) {
            int by = (int) (k & 0xFFF);
            if (by > y && k == WorldImpl.key(x, by, z) && !new BlockImpl(world, x, by, z).isPassable()) return 0;
        }
        return (byte) (y >= 63 ? 15 : 0);
    }

    @Override
    public Biome getBiome() { return () -> NamespacedKey.minecraft("plains"); }

    /** Crops have an age: a crop set without one is ripe. */
    @Override
    public BlockData getBlockData() {
        int max = maxAge(getType());
        if (max < 0) return new BlockData() { };
        int age = world.ages.getOrDefault(key(), max);
        return new Ageable() {
            public int getAge() { return age; }
            public int getMaximumAge() { return max; }
        };
    }

    @Override
    public Block getRelative(int modX, int modY, int modZ) { return new BlockImpl(world, x + modX, y + modY, z + modZ); }

    @Override
    public boolean isPassable() { return PASSABLE.contains(getType()); }

    @Override
    public void setMetadata(String key, MetadataValue value) {
        world.metadata.computeIfAbsent(key(), k -> new HashMap<>()).put(key, value);
    }

    @Override
    public boolean hasMetadata(String key) {
        return world.metadata.getOrDefault(key(), java.util.Map.of()).containsKey(key);
    }

    @Override
    public void removeMetadata(String key, Plugin owningPlugin) {
        world.metadata.getOrDefault(key(), new HashMap<>()).remove(key);
    }
}
