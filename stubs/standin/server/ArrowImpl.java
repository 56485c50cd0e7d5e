// Stand-in server: loads this plug-in as Paper does and drives it from a console; not a Minecraft server.
package standin.server;

import java.util.HashSet;
import java.util.Set;

import org.bukkit.Location;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.projectiles.ProjectileSource;
import org.bukkit.util.Vector;

/**
 * An arrow in flight: each tick it moves by its velocity (slowed, and pulled down), hits the
 * first living entity in its way (not its shooter) for its damage times its speed, or sticks
 * in the first solid block; each hit fires ProjectileHitEvent first.
 */
final class ArrowImpl extends EntityImpl implements Arrow {

    private ProjectileSource shooter;
    private double damage = 2.0;
    private boolean critical;
    private int pierce;
    private boolean inBlock;
    private int life;
    private final Set<LivingEntity> hit = new HashSet<>();

    ArrowImpl(StandinServer server, Location location, ProjectileSource shooter) {
        super(server, EntityType.ARROW, location);
        this.shooter = shooter;
    }

    @Override
    void tick() {
        if (++life > 1200) remove();
        if (inBlock || !valid) return;
        Vector step = velocity.clone().multiply(0.1);
        for (int i = 0; i < 10 && valid; i++) {
            location.add(step);
            if (!location.getBlock().isPassable()) {
                inBlock = true;
                velocity = new Vector(0, 0, 0);
                server.plugins.callEvent(new ProjectileHitEvent(this));
                return;
            }
            for (LivingEntity e : world().getNearbyLivingEntities(location, 0.1)) {
                if (e == shooter || !hit.add(e)) continue;
                ProjectileHitEvent event = new ProjectileHitEvent(this);
                server.plugins.callEvent(event);
                if (event.isCancelled()) continue;
                ((LivingImpl) e).hurt(new EntityDamageByEntityEvent(this, e, EntityDamageEvent.DamageCause.PROJECTILE,
                        Math.ceil(velocity.length() * damage), critical));
                if (hit.size() > pierce) remove();
                if (!valid) return;
            }
        }
        velocity = new Vector(velocity.getX() * 0.99, velocity.getY() * 0.99 - 0.05, velocity.getZ() * 0.99);
    }

    @Override
    public ProjectileSource getShooter() { return shooter; }

    @Override
    public void setShooter(ProjectileSource source) { shooter = source; }

    @Override
    public void setDamage(double damage) { this.damage = damage; }

    @Override
    public void setPickupStatus(PickupStatus status) { }

    @Override
    public void setCritical(boolean critical) { this.critical = critical; }

    @Override
    public void setPierceLevel(int level) { pierce = level; }

    @Override
    public boolean isInBlock() { return inBlock; }
}
