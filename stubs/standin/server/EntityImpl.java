// Stand-in server: loads this plug-in as Paper does and drives it from a console; not a Minecraft server.
package standin.server;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.Vector;

/**
 * What every entity has: a number for the console, a place, a velocity that moves it each tick
 * (with gravity and drag, and the ground below), fire and freeze ticks, persistent data.
 */
abstract class EntityImpl implements Entity {

    final StandinServer server;
    final int id;
    final UUID uuid;
    final EntityType type;
    Location location;
    Vector velocity = new Vector(0, 0, 0);
    boolean valid = true;
    boolean gravity = true;
    boolean visibleByDefault = true;
    int fireTicks;
    int freezeTicks;
    int ticksLived;
    Component customName;
    private final PersistentDataContainer pdc = new PersistentDataContainer();
    private final Map<String, MetadataValue> metadata = new HashMap<>();

    EntityImpl(StandinServer server, EntityType type, Location location, UUID uuid) {
        this.server = server;
        this.id = server.nextId();
        this.type = type;
        this.location = location;
        this.uuid = uuid;
    }

    EntityImpl(StandinServer server, EntityType type, Location location) {
        this(server, type, location, UUID.randomUUID());
    }

    /** How the console names it, e.g. "zombie #3". */
    String label() {
        return type.getKey().getKey() + " #" + id;
    }

    double width() {
        return 0.6;
    }

    WorldImpl world() {
        return (WorldImpl) location.getWorld();
    }

    /** One tick of movement, then fire (put out by water) and freezing wear off. */
    void tick() {
        ticksLived++;
        move();
        if (fireTicks > 0) fireTicks = isInWater() ? 0 : fireTicks - 1;
        freezeTicks = Math.max(0, freezeTicks - 2);
    }

    private boolean onGround() {
        return location.getY() == Math.floor(location.getY())
                && !location.clone().add(0, -1, 0).getBlock().isPassable();
    }

    void move() {
        boolean ground = onGround();
        if (ground && velocity.lengthSquared() < 1e-6) return;
        location.add(velocity);
        if (!location.getBlock().isPassable()) {
            location.add(0, Math.floor(location.getY()) + 1 - location.getY(), 0);
            velocity.setY(0);
        }
        ground = onGround();
        double drag = ground ? 0.546 : 0.91;
        velocity = new Vector(velocity.getX() * drag, ground || !gravity ? 0 : (velocity.getY() - 0.08) * 0.98,
                velocity.getZ() * drag);
    }

    // ---- Entity ----

    @Override
    public UUID getUniqueId() { return uuid; }

    @Override
    public Location getLocation() { return location.clone(); }

    @Override
    public World getWorld() { return location.getWorld(); }

    @Override
    public EntityType getType() { return type; }

    @Override
    public boolean isValid() { return valid; }

    @Override
    public boolean isDead() { return !valid; }

    @Override
    public void remove() {
        valid = false;
        world().entities.remove(uuid);
    }

    @Override
    public boolean teleport(Location to) {
        location = to.clone();
        return true;
    }

    @Override
    public void setVelocity(Vector v) { velocity = v.clone(); }

    @Override
    public double getHeight() {
        // Every type not listed gets 1.95 here, whereas Paper gives each entity type its own
        // height.
        return switch (type) {
            case PLAYER -> 1.8;
            case COW -> 1.4;
            case WOLF -> 0.85;
            case ITEM, ARROW -> 0.25;
            case TEXT_DISPLAY -> 0;
            default -> 1.95;
        };
    }

    @Override
    public Component customName() { return customName; }

    @Override
    public String getName() {
        String key = type.getKey().getKey();
        return customName != null ? StandinServer.plain(customName)
                : key.substring(0, 1).toUpperCase(Locale.ROOT) + key.substring(1).replace('_', ' ');
    }

    @Override
    public boolean hasPermission(String permission) { return false; }

    @Override
    public void setGravity(boolean gravity) { this.gravity = gravity; }

    @Override
    public int getFireTicks() { return fireTicks; }

    @Override
    public void setFireTicks(int ticks) { fireTicks = ticks; }

    @Override
    public int getFreezeTicks() { return freezeTicks; }

    @Override
    public void setFreezeTicks(int ticks) { freezeTicks = Math.max(0, ticks); }

    @Override
    public int getMaxFreezeTicks() { return 140; }

    @Override
    public boolean isFrozen() { return freezeTicks >= getMaxFreezeTicks(); }

    /**
     * The distance is dropped here; Bukkit stores it for fall damage.
     */
    @Override
    public void setFallDistance(float distance) { }

    /**
     * Always false here, with no way to change it; in Bukkit it reports the entity's invulnerable
     * flag.
     */
    @Override
    public boolean isInvulnerable() { return false; }

    @Override
    public boolean isInWater() { return location.getBlock().getType() == Material.WATER; }

    @Override
    public boolean isInRain() { return world().hasStorm() && location.getBlock().getLightFromSky() == 15; }

    @Override
    public boolean isInLava() { return location.getBlock().getType() == Material.LAVA; }

    /**
     * Always false, so no entity is ever seen sneaking here, unlike Bukkit.
     */
    @Override
    public boolean isSneaking() { return false; }

    /**
     * Ignored here; in Bukkit it sets whether the entity is saved when its chunk unloads.
     */
    @Override
    public void setPersistent(boolean persistent) { }

    @Override
    public void setVisibleByDefault(boolean visible) { visibleByDefault = visible; }

    @Override
    public void setMetadata(String key, MetadataValue value) { metadata.put(key, value); }

    @Override
    public boolean hasMetadata(String key) { return metadata.containsKey(key); }

    @Override
    public void removeMetadata(String key, Plugin owningPlugin) { metadata.remove(key); }

    @Override
    public PersistentDataContainer getPersistentDataContainer() { return pdc; }
}
