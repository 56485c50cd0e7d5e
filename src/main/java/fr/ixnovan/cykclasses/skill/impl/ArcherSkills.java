/*
 * Implements seven archer abilities and binds each to a skill id in SkillService. Every handler
 * takes a SkillContext and returns true when it fires; huntersMark alone returns false, when no
 * target is in sight. The three player-fired projectile skills go through shoot, which launches an
 * arrow that can't be picked up and scales its damage so the configured value survives the speed
 * multiplier. Lasting work such as trails, the trap check, rain waves and arrow cleanup is handed
 * as closures to the context's later and repeat calls. Those closures capture the arrow or local
 * state instead of using fields. The explosive arrow only tags its projectile with a power value
 * under EXPLOSIVE_KEY, and nothing here makes it explode.
 */
package fr.ixnovan.cykclasses.skill.impl;

import fr.ixnovan.cykclasses.service.CombatService;
import fr.ixnovan.cykclasses.skill.SkillContext;
import fr.ixnovan.cykclasses.skill.SkillService;
import fr.ixnovan.cykclasses.util.Fx;

import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.entity.AbstractArrow;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

public final class ArcherSkills {

    /**
     * Path of the persistent-data key that explosiveArrow writes. Any reader must pair it with the
     * same plugin to build an equal NamespacedKey.
     */
    public static final String EXPLOSIVE_KEY = "explosive_arrow";

    private ArcherSkills() { }

    /**
     * Binds each id string to its handler, and each handler is reachable through SkillService only
     * by that id.
     */
    public static void register(SkillService s) {
        s.register("PIERCING_ARROW", ArcherSkills::piercingArrow);
        s.register("VOLLEY", ArcherSkills::volley);
        s.register("DISENGAGE", ArcherSkills::disengage);
        s.register("HUNTERS_MARK", ArcherSkills::huntersMark);
        s.register("BEAR_TRAP", ArcherSkills::bearTrap);
        s.register("ARROW_RAIN", ArcherSkills::arrowRain);
        s.register("EXPLOSIVE_ARROW", ArcherSkills::explosiveArrow);
    }

    private static Arrow shoot(Player p, Vector velocity, double damage) {
        Arrow a = p.launchProjectile(Arrow.class, velocity);
        // Les dégâts d'une flèche sont multipliés par sa vitesse :
        // on divise pour retrouver la valeur configurée.
        a.setDamage(damage / Math.max(0.1, velocity.length()));
        // The arrows yield no pickable ammo, and clearing critical keeps the stored damage from
        // gaining the random crit bonus.
        a.setPickupStatus(AbstractArrow.PickupStatus.DISALLOWED);
        a.setCritical(false);
        return a;
    }

    /** Flèche perçante : traverse plusieurs mobs. */
    private static boolean piercingArrow(SkillContext c) {
        Player p = c.player();
        Arrow a = shoot(p, p.getEyeLocation().getDirection().multiply(c.d("speed", 3.5)),
                c.d("damage", 9.0));
        // Capped at 127, the highest pierce level an arrow accepts. The default lets it pass
        // through four entities.
        a.setPierceLevel(Math.min(127, c.i("pierce", 4)));
        // Without gravity the arrow flies straight, so in open air only the scheduled removal ends
        // its flight.
        a.setGravity(false);
        c.later(60L, a::remove);
        // Particles stop once the arrow is gone or stuck in a block, though the repeat itself
        // keeps running.
        c.repeat(0, 1, 40, t -> {
            if (a.isValid() && !a.isInBlock()) Fx.particle(a.getLocation(), Particle.CRIT, 2, 0.02, 0);
        });
        c.sound("item.crossbow.shoot", 1f, 0.8f);
        return true;
    }

    /** Salve : tir en éventail. */
    private static boolean volley(SkillContext c) {
        Player p = c.player();
        int count = c.i("arrows", 7);
        double spread = c.d("spread", 30.0);
        double damage = c.d("damage", 4.0);
        double speed = c.d("speed", 2.5);
        Vector base = p.getEyeLocation().getDirection();
        for (int i = 0; i < count; i++) {
            // Angles are spaced evenly across spread. With 7 arrows over 30° they are -15, -10,
            // -5, 0, 5, 10, 15. The max(1, …) avoids dividing by zero, so a single arrow goes out
            // at -spread/2.
            double yaw = Math.toRadians(-spread / 2.0 + (spread * i) / Math.max(1, count - 1));
            Vector dir = base.clone().rotateAroundY(yaw).multiply(speed);
            Arrow a = shoot(p, dir, damage);
            c.later(100L, a::remove);
        }
        c.sound("entity.arrow.shoot", 1f, 0.7f);
        c.sound("item.crossbow.shoot", 1f, 1.2f);
        return true;
    }

    /** Désengagement : salto arrière. */
    private static boolean disengage(SkillContext c) {
        Player p = c.player();
        // The horizontal facing is reversed and scaled by power, then given a fixed height. Facing
        // east with defaults gives about (-1.4, 0.6, 0).
        Vector back = p.getLocation().getDirection().setY(0).normalize()
                .multiply(-c.d("power", 1.4)).setY(c.d("height", 0.6));
        p.setVelocity(back);
        // Clearing fall distance and adding 40 ticks of slow falling keep the leap from causing
        // fall damage.
        p.setFallDistance(0f);
        p.addPotionEffect(new PotionEffect(PotionEffectType.SLOW_FALLING, 40, 0, false, false, false));
        Fx.particle(p.getLocation(), Particle.CLOUD, 15, 0.3, 0.05);
        c.sound("entity.phantom.flap", 1f, 1.4f);
        return true;
    }

    /** Marque du chasseur : bonus de dégâts sur la cible. */
    private static boolean huntersMark(SkillContext c) {
        Player p = c.player();
        LivingEntity t = c.combat().targetInSight(p, c.d("range", 30.0));
        // Reports the missing target and returns false, the only failure result in this class.
        if (t == null) { c.noTarget(); return false; }
        double seconds = c.d("duration", 12.0);
        // The same duration reaches the mark in milliseconds and the glow in ticks, so 12 s
        // becomes 12000 ms and 240 ticks.
        c.combat().mark(t, p, (long) (seconds * 1000.0), c.d("damage-bonus", 0.25));
        t.addPotionEffect(new PotionEffect(PotionEffectType.GLOWING, (int) (seconds * 20), 0, false, false, false));
        Fx.dustLine(p.getEyeLocation(), t.getEyeLocation(), Color.fromRGB(220, 30, 30), 0.5);
        c.sound("entity.experience_orb.pickup", 1f, 0.5f);
        return true;
    }

    /** Piège à ours : se déclenche au contact d'un ennemi. */
    private static boolean bearTrap(SkillContext c) {
        Player p = c.player();
        // Snaps to the centre of the player's block, just above the floor, so the trap stays fixed
        // where it was placed.
        Location trap = p.getLocation().getBlock().getLocation().add(0.5, 0.1, 0.5);
        double lifetime = c.d("lifetime", 30.0);
        double radius = c.d("radius", 1.5);
        // Seconds become ticks, so 3.0 gives 60 ticks for both rooting effects.
        int root = (int) (c.d("root-seconds", 3.0) * 20);
        double damage = c.d("damage", 6.0);
        // A one-element array lets the lambda change a captured local. Once true, the trap stays
        // sprung.
        boolean[] sprung = {false};
        c.sound("block.chain.place", 1f, 0.8f);
        // Runs lifetime × 4 times, 120 for the default 30. After the trap springs, every remaining
        // run returns at once.
        c.repeat(10, 5, (int) (lifetime * 4), t -> {
            if (sprung[0]) return;
            Fx.dustCircle(trap, radius * 0.6, Color.fromRGB(90, 90, 90), 10);
            // The break stops at the first enemy found, so one trap catches exactly one target.
            for (LivingEntity e : c.combat().enemiesAround(p, trap, radius)) {
                sprung[0] = true;
                c.combat().damage(p, e, damage, CombatService.DamageKind.RANGED);
                e.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, root, 9, false, true, true));
                e.addPotionEffect(new PotionEffect(PotionEffectType.JUMP_BOOST, root, 128, false, false, false));
                Fx.particle(e.getLocation(), Particle.CRIT, 20, 0.4, 0.1);
                c.sound(trap, "block.anvil.land", 0.8f, 1.6f);
                break;
            }
        });
        return true;
    }

    /** Pluie de flèches : salves aléatoires sur une zone. */
    private static boolean arrowRain(SkillContext c) {
        Player p = c.player();
        Location center = c.combat().targetLocation(p, c.d("range", 30.0));
        double area = c.d("area", 4.0);
        int waves = c.i("waves", 5);
        int perWave = c.i("arrows-per-wave", 6);
        double damage = c.d("damage", 3.0);
        ThreadLocalRandom r = ThreadLocalRandom.current();
        // The ring has radius area, but arrows fall from a square of side 2 × area, so some land
        // outside the ring near its corners.
        Fx.dustCircle(center.clone().add(0, 0.2, 0), area, Color.fromRGB(200, 200, 200), 40);
        // With defaults this gives 5 waves of 6, for 30 arrows in all.
        c.repeat(5, 8, waves, w -> {
            for (int i = 0; i < perWave; i++) {
                // nextDouble(-area, area) throws unless area is above zero. Each arrow starts 12
                // blocks above a random point of the square.
                Location from = center.clone().add(r.nextDouble(-area, area), 12.0,
                        r.nextDouble(-area, area));
                // Speed 2.5 with spread 0 sends arrows straight down, and the damage below divides
                // by that same 2.5.
                Arrow a = center.getWorld().spawnArrow(from, new Vector(0, -1, 0), 2.5f, 0f);
                // Setting the shooter credits the arrow's hits to the caster.
                a.setShooter(p);
                a.setDamage(damage / 2.5); // compense la vitesse de tir
                a.setPickupStatus(AbstractArrow.PickupStatus.DISALLOWED);
                c.later(60L, a::remove);
            }
            c.sound(center, "entity.arrow.shoot", 1f, 0.6f);
        });
        return true;
    }

    /** Flèche explosive : marque la flèche avec sa puissance d'explosion. */
    private static boolean explosiveArrow(SkillContext c) {
        Player p = c.player();
        Arrow a = shoot(p, p.getEyeLocation().getDirection().multiply(c.d("speed", 3.0)),
                c.d("damage", 6.0));
        // The power is stored on the arrow entity itself, so it lasts as long as the arrow does.
        a.getPersistentDataContainer().set(new NamespacedKey(c.plugin(), EXPLOSIVE_KEY),
                PersistentDataType.DOUBLE, c.d("power", 2.5));
        c.repeat(0, 1, 60, t -> {
            if (!a.isValid() || a.isInBlock()) return;
            Fx.particle(a.getLocation(), Particle.SMOKE, 2, 0.02, 0);
            Fx.particle(a.getLocation(), Particle.FLAME, 1, 0.02, 0);
        });
        c.later(200L, a::remove);
        c.sound("entity.tnt.primed", 0.7f, 1.6f);
        return true;
    }
}
