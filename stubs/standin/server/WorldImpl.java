// Stand-in server: loads this plug-in as Paper does and drives it from a console; not a Minecraft server.
package standin.server;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.kyori.adventure.audience.Audience;

import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.TextDisplay;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

/**
 * One flat world: grass at y 63, dirt below, air above, unless a block was set. It keeps the time
 * of day (a tick moves it by one), the weather, the entities, and per block its type, crop age and
 * metadata. Particles and sounds are ignored.
 */
final class WorldImpl implements World {

    final StandinServer server;
    final Map<UUID, EntityImpl> entities = new LinkedHashMap<>();
    final Map<Long, Material> types = new HashMap<>();
    final Map<Long, Integer> ages = new HashMap<>();
    final Map<Long, Map<String, Object>> metadata = new HashMap<>();
    long time = 1000;
    /** The entity whose damage event is being handled (what a damage number spawned now hangs over). */
    LivingImpl hurting;
    boolean storm;
    boolean thunder;
    /** The floating text each display last printed. */
    private final Map<UUID, String> shownTexts = new HashMap<>();

    WorldImpl(StandinServer server) {
        this.server = server;
    }

    static long key(int x, int y, int z) {
        return ((long) x & 0x3FFFFFF) << 38 | ((long) z & 0x3FFFFFF) << 12 | (y & 0xFFF);
    }

    Material typeAt(int x, int y, int z) {
        Material m = types.get(key(x, y, z));
        return m != null ? m : y > 63 ? Material.AIR : y == 63 ? Material.GRASS_BLOCK : Material.DIRT;
    }

    /** Sets a new block there: its crop age is dropped; metadata stays, as it belongs to the position. */
    void setType(int x, int y, int z, Material type) {
        long k = key(x, y, z);
        types.put(k, type);
        ages.remove(k);
    }

    /** The spawn point, facing +Z, where the mobs appear three blocks ahead. */
    Location spawn() {
        return new Location(this, 0.5, 64, 0.5);
    }

    <T extends EntityImpl> T add(T e) {
        entities.put(e.getUniqueId(), e);
        return e;
    }

    EntityImpl byId(int id) {
        for (EntityImpl e : entities.values()) if (e.id == id) return e;
        return null;
    }

    /** Moves the entities, lets arrows fly and players pick up items. */
    void tick() {
        for (EntityImpl e : new ArrayList<>(entities.values())) {
            if (e.isValid()) e.tick();
        }
    }

    /** Prints each floating text whose text changed, for the players who see it. */
    void flushDisplays() {
        shownTexts.keySet().removeIf(id -> !entities.containsKey(id));
        for (EntityImpl e : entities.values()) {
            if (!(e instanceof TextDisplayImpl d)) continue;
            String text = StandinServer.plain(d.text);
            if (text.equals(shownTexts.put(d.getUniqueId(), text))) continue;
            List<String> viewers = new ArrayList<>();
            for (PlayerImpl p : server.online()) if (d.visibleByDefault || p.shown.contains(d.getUniqueId())) viewers.add(p.getName());
            if (d.over == null) d.over = near(d.location, viewers);
            if (!viewers.isEmpty()) server.print(String.join(",", viewers), "(floating text" + d.over + ") " + text);
        }
    }

    /** The entity a floating text hangs over: the nearest one (leaving out those who look at it, if another is near). */
    private String near(Location loc, List<String> viewers) {
        LivingImpl best = null;
        for (int pass = 0; pass < 2 && best == null; pass++) {
            for (EntityImpl e : entities.values()) {
                if (e instanceof LivingImpl l && (pass == 1 || !viewers.contains(l.label())) && horizontal(l.location, loc) <= 2
                        && (best == null || horizontal(l.location, loc) < horizontal(best.location, loc))) best = l;
            }
        }
        return best == null ? "" : " over " + best.label();
    }

    private static double horizontal(Location a, Location b) {
        double dx = a.getX() - b.getX(), dz = a.getZ() - b.getZ();
        return dx * dx + dz * dz;
    }

    // ---- World ----

    @Override
    public String getName() { return "world"; }

    @Override
    public Environment getEnvironment() { return Environment.NORMAL; }

    @Override
    public boolean isDayTime() {
        long t = time % 24000;
        return t < 12542 || t > 23460;
    }

    @Override
    public boolean isThundering() { return thunder; }

    @Override
    public boolean hasStorm() { return storm; }

    @Override
    public Block getBlockAt(Location l) {
        return new BlockImpl(this, floor(l.getX()), floor(l.getY()), floor(l.getZ()));
    }

    static int floor(double v) {
        return (int) Math.floor(v);
    }

    /** The living entities whose box meets the cube of that radius around the location. */
    @Override
    public Collection<LivingEntity> getNearbyLivingEntities(Location l, double r) {
        List<LivingEntity> list = new ArrayList<>();
        for (EntityImpl e : entities.values()) {
            if (e instanceof LivingImpl living && e.isValid() && !living.isDead()
                    && Math.abs(e.location.getX() - l.getX()) <= r + e.width() / 2
                    && Math.abs(e.location.getZ() - l.getZ()) <= r + e.width() / 2
                    && e.location.getY() <= l.getY() + r && e.location.getY() + e.getHeight() >= l.getY() - r) {
                list.add(living);
            }
        }
        return list;
    }

    @Override
    public void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY,
                              double offsetZ, double extra) { }

    @Override
    public <T> void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY,
                                  double offsetZ, double extra, T data) { }

    @Override
    public Item dropItemNaturally(Location location, ItemStack item) {
        return add(new ItemEntity(server, location.clone(), item.clone()));
    }

    /** The function sees the entity before it joins the world, as in Paper. */
    @Override
    public <T extends Entity> T spawn(Location location, Class<T> type, Consumer<? super T> function) {
        if (type != TextDisplay.class) throw new UnsupportedOperationException("spawn " + type.getSimpleName());
        TextDisplayImpl d = new TextDisplayImpl(server, location.clone());
        if (hurting != null) d.over = " over " + hurting.label();
        function.accept(type.cast(d));
        return type.cast(add(d));
    }

    @Override
    public Arrow spawnArrow(Location location, Vector direction, float speed, float spread) {
        ArrowImpl a = new ArrowImpl(server, location.clone(), null);
        a.velocity = direction.clone().normalize().multiply(speed);
        return add(a);
    }

    /** Hurts the living entities in reach, less with distance; blocks are left as they are. */
    @Override
    public boolean createExplosion(Location at, float power, boolean setFire, boolean breakBlocks, Entity source) {
        double reach = power * 2.0;
        for (LivingEntity e : getNearbyLivingEntities(at, reach)) {
            if (e == source) continue;
            double dist = Math.sqrt(((EntityImpl) e).location.distanceSquared(at));
            double impact = 1 - dist / reach;
            if (impact <= 0) continue;
            double damage = (impact * impact + impact) / 2 * 7 * reach + 1;
            ((LivingImpl) e).hurt(source == null
                    ? new EntityDamageEvent(e, EntityDamageEvent.DamageCause.BLOCK_EXPLOSION, damage)
                    : new EntityDamageByEntityEvent(source, e, EntityDamageEvent.DamageCause.ENTITY_EXPLOSION, damage, false));
        }
        return true;
    }

    /** The nearest hit along the ray: a block, or an entity the filter accepts whose box grown by raySize it crosses. */
    @Override
    public RayTraceResult rayTrace(Location start, Vector direction, double maxDistance, FluidCollisionMode fluid,
                                   boolean ignorePassableBlocks, double raySize, Predicate<? super Entity> filter) {
        RayTraceResult block = rayTraceBlocks(start, direction, maxDistance, fluid, ignorePassableBlocks);
        double best = block == null ? maxDistance : Math.sqrt(block.getHitPosition().clone()
                .subtract(start.toVector()).lengthSquared());
        RayTraceResult hit = block;
        Vector d = direction.clone().normalize();
        for (EntityImpl e : entities.values()) {
            if (!e.isValid() || e instanceof TextDisplayImpl || e instanceof ItemEntity || !filter.test(e)) continue;
            double half = e.width() / 2 + raySize;
            double t = enter(start, d, e.location.getX() - half, e.location.getY() - raySize, e.location.getZ() - half,
                    e.location.getX() + half, e.location.getY() + e.getHeight() + raySize, e.location.getZ() + half);
            if (t >= 0 && t <= best) {
                best = t;
                hit = new RayTraceResult(start.clone().add(d.clone().multiply(t)).toVector(), e);
            }
        }
        return hit;
    }

    /** Distance along the ray to where it enters the box, or -1 if it misses. */
    private static double enter(Location s, Vector d, double x0, double y0, double z0, double x1, double y1, double z1) {
        double[] o = {s.getX(), s.getY(), s.getZ()}, v = {d.getX(), d.getY(), d.getZ()};
        double[] lo = {x0, y0, z0}, hi = {x1, y1, z1};
        double near = 0, far = Double.MAX_VALUE;
        for (int i = 0; i < 3; i++) {
            if (Math.abs(v[i]) < 1e-9) {
                if (o[i] < lo[i] || o[i] > hi[i]) return -1;
                continue;
            }
            double a = (lo[i] - o[i]) / v[i], b = (hi[i] - o[i]) / v[i];
            near = Math.max(near, Math.min(a, b));
            far = Math.min(far, Math.max(a, b));
        }
        return near <= far ? near : -1;
    }

    /** Steps along the ray to the first solid block (any non-air, non-fluid block when passable ones count). */
    @Override
    public RayTraceResult rayTraceBlocks(Location start, Vector direction, double maxDistance, FluidCollisionMode fluid,
                                         boolean ignorePassableBlocks) {
        Vector d = direction.clone().normalize().multiply(0.05);
        Location p = start.clone();
        for (double t = 0; t <= maxDistance; t += 0.05, p.add(d)) {
            BlockImpl b = (BlockImpl) getBlockAt(p);
            Material m = b.getType();
            if (!b.isPassable() || !ignorePassableBlocks && !m.isAir() && m != Material.WATER && m != Material.LAVA) {
                return new RayTraceResult(p.toVector(), null);
            }
        }
        return null;
    }

    /** The players in this world (all of them) hear and see what is sent to it. */
    @Override
    public Iterable<? extends Audience> audiences() {
        return server.online();
    }

    static EntityType type(String name) {
        try {
            return EntityType.valueOf(name.toUpperCase(java.util.Locale.ROOT));
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("Unknown entity type: " + name);
        }
    }
}
