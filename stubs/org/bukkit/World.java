// Stand-in for the Paper API (org.bukkit.World): only what this plug-in calls.
package org.bukkit;

import java.util.Collection;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.kyori.adventure.audience.ForwardingAudience;
import org.bukkit.block.Block;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public interface World extends ForwardingAudience {
    String getName();
    Environment getEnvironment();
    boolean isDayTime();
    boolean isThundering();
    boolean hasStorm();
    Block getBlockAt(Location location);
    Collection<LivingEntity> getNearbyLivingEntities(Location location, double radius);
    void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra);
    <T> void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra, T data);
    Item dropItemNaturally(Location location, ItemStack item);
    <T extends Entity> T spawn(Location location, Class<T> type, Consumer<? super T> function);
    Arrow spawnArrow(Location location, Vector direction, float speed, float spread);
    boolean createExplosion(Location location, float power, boolean setFire, boolean breakBlocks, Entity source);
    RayTraceResult rayTrace(Location start, Vector direction, double maxDistance, FluidCollisionMode fluidCollisionMode,
                            boolean ignorePassableBlocks, double raySize, Predicate<? super Entity> filter);
    RayTraceResult rayTraceBlocks(Location start, Vector direction, double maxDistance, FluidCollisionMode fluidCollisionMode,
                                  boolean ignorePassableBlocks);

    /**
     * Bukkit also has a CUSTOM environment, which this stub lacks.
     */
    enum Environment { NORMAL, NETHER, THE_END }
}
