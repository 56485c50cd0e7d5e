/*
 * Holds the mage's eight skill handlers, each registered under a string key with the SkillService.
 * Three of them, arcaneBolt, fireball and iceLance, fire a SpellProjectile and apply their damage
 * in its hit callback. The others act on the spot or schedule work with the context's repeat or
 * later methods. manaShield only writes a deadline and a ratio into the caster's combat status,
 * for other code to read. blink is the only handler that can return false, when no free position
 * lies along the gaze; every other handler returns true.
 */
package fr.ixnovan.cykclasses.skill.impl;

import fr.ixnovan.cykclasses.service.CombatService;
import fr.ixnovan.cykclasses.skill.SkillContext;
import fr.ixnovan.cykclasses.skill.SkillService;
import fr.ixnovan.cykclasses.util.Fx;

import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.block.Block;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

/** Implémentation des compétences du mage. */
public final class MageSkills {

    private MageSkills() {}

    public static void register(SkillService s) {
        s.register("ARCANE_BOLT", MageSkills::arcaneBolt);
        s.register("BLINK", MageSkills::blink);
        s.register("MANA_SHIELD", MageSkills::manaShield);
        s.register("FIREBALL", MageSkills::fireball);
        s.register("METEOR_SHOWER", MageSkills::meteorShower);
        s.register("FLAME_AURA", MageSkills::flameAura);
        s.register("FROST_NOVA", MageSkills::frostNova);
        s.register("ICE_LANCE", MageSkills::iceLance);
    }

    /** Trait arcanique : projectile magique infligeant des dégâts à l'impact. */
    private static boolean arcaneBolt(SkillContext c) {
        Player p = c.player();
        double damage = c.d("damage", 6);
        c.sound("entity.illusioner.cast_spell", 1f, 1.6f);
        // The damage value is captured before launch. The hit particles play on every impact, but
        // damage and the second sound apply only when the projectile stopped on an entity rather
        // than on a wall or at the end of its range.
        SpellProjectile.launch(c, p.getEyeLocation(), p.getEyeLocation().getDirection(),
                c.d("speed", 1.5), c.d("range", 25),
                loc -> Fx.dust(loc, Color.fromRGB(170, 80, 255), 1.1f, 2, 0.05),
                (target, loc) -> {
                    Fx.particle(loc, Particle.WITCH, 20, 0.3, 0.1);
                    if (target != null) {
                        c.combat().damage(p, target, damage, CombatService.DamageKind.MAGIC);
                        c.sound(loc, "entity.evoker.cast_spell", 1f, 1.8f);
                    }
                });
        return true;
    }

    /** Téléportation courte vers l'endroit regardé. */
    private static boolean blink(SkillContext c) {
        Player p = c.player();
        double distance = c.d("distance", 8);
        Location start = p.getLocation();
        // The direction includes pitch, so looking down samples points toward the ground and the
        // blink distance shrinks accordingly.
        Vector dir = start.getDirection().normalize();

        // Cherche la position libre la plus loin possible sur le trajet du regard
        Location best = null;
        // Samples every half block along the gaze, 16 points for a distance of 8, and keeps the
        // last point where both the feet block and the head block are passable.
        for (double d = 0.5; d <= distance; d += 0.5) {
            Location test = start.clone().add(dir.clone().multiply(d));
            Block feet = test.getBlock();
            Block head = feet.getRelative(0, 1, 0);
            if (feet.isPassable() && head.isPassable()) {
                best = test;
            } else {
                break; // mur rencontré : on s'arrête au dernier point libre
            }
        }
        // If even the first sample, half a block ahead, is blocked, there is nowhere to go and the
        // cast fails with a no-target notice.
        if (best == null) {
            c.noTarget();
            return false;
        }

        Fx.particle(start.clone().add(0, 1, 0), Particle.PORTAL, 40, 0.4, 0.5);
        // The chosen point keeps the caster's original yaw and pitch, so the player faces the same
        // way after the teleport.
        best.setYaw(start.getYaw());
        best.setPitch(start.getPitch());
        p.teleport(best);
        p.setFallDistance(0); // le blink ne doit pas déclencher les dégâts de chute
        Fx.particle(best.clone().add(0, 1, 0), Particle.REVERSE_PORTAL, 40, 0.4, 0.05);
        c.sound("entity.enderman.teleport", 1f, 1.4f);
        return true;
    }

    /** Bouclier de mana : absorbe une part des dégâts subis pendant la durée. */
    private static boolean manaShield(SkillContext c) {
        Player p = c.player();
        CombatService.Status st = c.combat().status(p);
        double duration = c.d("duration", 10);
        // The shield is a deadline in milliseconds plus an absorb ratio, both stored on the
        // status, which is where any damage reduction must read them.
        st.manaShieldUntil = System.currentTimeMillis() + (long) (duration * 1000);
        st.manaShieldRatio = c.d("absorb-ratio", 0.5);
        // With duration × 5 runs spaced 4 ticks apart, the ring effect covers the duration: 10
        // seconds gives 50 runs over 200 ticks.
        c.repeat(0, 4, (int) (duration * 5), tick ->
                Fx.circle(p.getLocation().add(0, 1, 0), 0.8, Particle.ENCHANT, 8));
        c.sound("block.beacon.activate", 0.8f, 1.8f);
        return true;
    }

    /** Boule de feu explosive à impact. */
    private static boolean fireball(SkillContext c) {
        Player p = c.player();
        double damage = c.d("damage", 8);
        double radius = c.d("radius", 2.5);
        // Burn time is converted to ticks, so 4 seconds gives 80 ticks.
        int fire = (int) (c.d("burn-seconds", 4) * 20);
        c.sound("entity.blaze.shoot", 1f, 1f);

        SpellProjectile.launch(c, p.getEyeLocation(), p.getEyeLocation().getDirection(),
                c.d("speed", 1.2), c.d("range", 30),
                loc -> {
                    Fx.particle(loc, Particle.FLAME, 3, 0.08, 0.01);
                    Fx.particle(loc, Particle.SMOKE, 1, 0.05, 0);
                },
                (target, loc) -> {
                    Fx.particle(loc, Particle.EXPLOSION, 2, 0.3, 0);
                    Fx.particle(loc, Particle.LAVA, 10, 0.6, 0);
                    c.sound(loc, "entity.generic.explode", 0.9f, 1.3f);
                    for (LivingEntity e : c.combat().enemiesAround(p, loc, radius)) {
                        // The entity struck directly takes full damage and others in the blast
                        // take 60%, so 8 becomes 4.8. On a wall or range-out impact the target is
                        // null, and every entity takes the reduced amount.
                        c.combat().damage(p, e, e.equals(target) ? damage : damage * 0.6,
                                CombatService.DamageKind.MAGIC);
                        // Keeps the longer of the existing and new burn durations, so a fireball
                        // never shortens a fire.
                        e.setFireTicks(Math.max(e.getFireTicks(), fire));
                    }
                });
        return true;
    }

    /** Pluie de météores : bombardement de zone sur le point visé. */
    private static boolean meteorShower(SkillContext c) {
        Player p = c.player();
        Location center = c.combat().targetLocation(p, c.d("range", 30));
        // The count sets how many meteors fall, and each one is scheduled independently.
        int count = c.i("count", 8);
        double area = c.d("area", 5);
        double radius = c.d("radius", 2.5);
        double damage = c.d("damage", 7);

        Fx.dustCircle(center.clone().add(0, 0.2, 0), area, Color.fromRGB(255, 90, 0), 60);
        c.sound(center, "entity.wither.shoot", 1f, 0.6f);

        ThreadLocalRandom r = ThreadLocalRandom.current();
        for (int i = 0; i < count; i++) {
            // Meteors land 5 ticks apart after a 10-tick warning, so a count of 8 gives delays of
            // 10, 15, up to 45 ticks.
            long delay = 10 + i * 5L;
            // Each impact point is chosen before scheduling, so every delayed task keeps its own
            // spot. Points fall uniformly in a square of half-side area around the center.
            // nextDouble needs area to be positive, since the lower bound must stay below the
            // upper one.
            Location impact = center.clone().add(
                    r.nextDouble(-area, area), 0, r.nextDouble(-area, area));
            c.later(delay, () -> {
                // The flame trail starts 12 blocks above the impact and offset 2 blocks on x and
                // z, which gives the fall a slant.
                Location sky = impact.clone().add(2, 12, 2);
                Fx.line(sky, impact, Particle.FLAME, 0.4);
                Fx.particle(impact, Particle.EXPLOSION, 1, 0.1, 0);
                Fx.particle(impact, Particle.LAVA, 8, 0.8, 0);
                c.sound(impact, "entity.generic.explode", 0.6f, 1.2f);
                for (LivingEntity e : c.combat().enemiesAround(p, impact, radius)) {
                    c.combat().damage(p, e, damage, CombatService.DamageKind.MAGIC);
                    e.setFireTicks(Math.max(e.getFireTicks(), 60));
                }
            });
        }
        return true;
    }

    /** Aura de flammes persistante : brûle les ennemis proches. */
    private static boolean flameAura(SkillContext c) {
        Player p = c.player();
        double radius = c.d("radius", 3.5);
        double damage = c.d("damage-per-second", 2);
        // Truncating to whole seconds means a value of 8.9 runs as 8, and this value drives both
        // the run count and the fire resistance.
        int seconds = (int) c.d("duration", 8);
        p.addPotionEffect(new PotionEffect(PotionEffectType.FIRE_RESISTANCE,
                seconds * 20 + 20, 0, false, false, true));
        c.sound("item.firecharge.use", 1f, 0.8f);

        c.repeat(0, 10, seconds * 2, tick -> {
            Location loc = p.getLocation().add(0, 0.3, 0);
            Fx.circle(loc, radius, Particle.FLAME, 24);
            // Location.add changes loc in place, so the inner ring is drawn 0.8 block above the
            // outer one.
            Fx.circle(loc.add(0, 0.8, 0), radius * 0.6, Particle.SMALL_FLAME, 12);
            // Damage applies on even runs only; with runs 10 ticks apart that is once per second,
            // matching the damage-per-second value.
            if (tick % 2 == 0) {
                for (LivingEntity e : c.combat().enemiesAround(p, p.getLocation(), radius)) {
                    c.combat().damage(p, e, damage, CombatService.DamageKind.MAGIC);
                    e.setFireTicks(Math.max(e.getFireTicks(), 40));
                }
            }
        });
        return true;
    }

    /** Nova de givre : dégâts autour + ralentissement + gel. */
    private static boolean frostNova(SkillContext c) {
        Player p = c.player();
        double radius = c.d("radius", 5);
        double damage = c.d("damage", 4);
        int slow = (int) (c.d("slow-seconds", 4) * 20);
        // The configured level is turned into a 0-based amplifier, so level 3 becomes amplifier 2.
        int slowLevel = c.i("slow-level", 3) - 1;
        int freeze = (int) (c.d("freeze-seconds", 6) * 20);

        for (double r = 1; r <= radius; r++) {
            Fx.circle(p.getLocation().add(0, 0.3, 0), r, Particle.SNOWFLAKE, (int) (r * 10));
        }
        c.sound("block.glass.break", 1f, 0.7f);
        c.sound("entity.player.hurt_freeze", 1f, 1f);

        for (LivingEntity e : c.combat().enemiesAround(p, p.getLocation(), radius)) {
            c.combat().damage(p, e, damage, CombatService.DamageKind.MAGIC);
            e.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, slow, slowLevel,
                    false, true, true));
            // Setting freeze ticks past the maximum keeps the target fully frozen for roughly the
            // extra amount: 6 seconds adds 120 ticks above the threshold. A target already frozen
            // for longer keeps its larger value.
            e.setFreezeTicks(Math.max(e.getFreezeTicks(), e.getMaxFreezeTicks() + freeze));
            Fx.particle(e.getLocation().add(0, 1, 0), Particle.ITEM_SNOWBALL, 10, 0.3, 0.05);
        }
        return true;
    }

    /** Lance de glace : dégâts accrus sur cible déjà gelée/ralentie. */
    private static boolean iceLance(SkillContext c) {
        Player p = c.player();
        double damage = c.d("damage", 7);
        double slowedMult = c.d("slowed-multiplier", 1.8);
        c.sound("entity.player.hurt_freeze", 1f, 1.6f);

        SpellProjectile.launch(c, p.getEyeLocation(), p.getEyeLocation().getDirection(),
                c.d("speed", 2.2), c.d("range", 30),
                loc -> Fx.dust(loc, Color.fromRGB(150, 220, 255), 1.0f, 2, 0.04),
                (target, loc) -> {
                    Fx.particle(loc, Particle.SNOWFLAKE, 25, 0.3, 0.05);
                    if (target == null) return;
                    // Freeze ticks count as slowed too, so targets frozen by frostNova take the
                    // bonus even without slowness: with the fallbacks that is 7 × 1.8 = 12.6
                    // instead of 7.
                    boolean slowed = target.hasPotionEffect(PotionEffectType.SLOWNESS)
                            || target.getFreezeTicks() > 0;
                    c.combat().damage(p, target,
                            slowed ? damage * slowedMult : damage,
                            CombatService.DamageKind.MAGIC);
                    c.sound(loc, "block.glass.break", 1f, 1.5f);
                });
        return true;
    }
}
