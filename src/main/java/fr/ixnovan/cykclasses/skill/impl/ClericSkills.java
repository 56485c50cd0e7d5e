/*
 * Holds the cleric's seven skill handlers, each registered under a string key with the
 * SkillService. A handler reads its tuning values from the SkillContext and applies healing,
 * potion effects or damage through the context's combat service. It then plays particles and
 * sounds, and returns whether the cast took effect. Only entanglingRoots can return false, when no
 * enemy is in range; the other handlers return true on every path. Timed parts are scheduled
 * through the context: entanglingRoots uses repeat and wildSpirit uses later. wildSpirit also
 * shares a deadline field on the caster's combat status so that a recast can tell an older timer
 * apart.
 */
package fr.ixnovan.cykclasses.skill.impl;

import fr.ixnovan.cykclasses.service.CombatService;
import fr.ixnovan.cykclasses.skill.SkillContext;
import fr.ixnovan.cykclasses.skill.SkillService;
import fr.ixnovan.cykclasses.util.Fx;

import java.util.List;
import java.util.Set;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/** Implémentation des compétences du clerc. */
public final class ClericSkills {

    private ClericSkills() {}

    /**
     * Each key maps to one static handler, so the keys here must match the skill type names used
     * elsewhere to reach these methods.
     */
    public static void register(SkillService s) {
        s.register("HEAL", ClericSkills::heal);
        s.register("BLESSING", ClericSkills::blessing);
        s.register("PURIFY", ClericSkills::purify);
        s.register("DIVINE_GRACE", ClericSkills::divineGrace);
        s.register("HOLY_LIGHT", ClericSkills::holyLight);
        s.register("ENTANGLING_ROOTS", ClericSkills::entanglingRoots);
        s.register("WILD_SPIRIT", ClericSkills::wildSpirit);
    }

    /** Soin sur l'allié visé (ou soi), formule toujours utilisable. */
    private static boolean heal(SkillContext c) {
        Player p = c.player();
        // When no ally is in sight, the caster heals themselves, which keeps this skill castable
        // with no target.
        Player target = c.combat().allyInSight(p, c.d("range", 15));
        if (target == null) target = p;

        c.combat().heal(p, target, c.d("amount", 8));
        Fx.particle(target.getLocation().add(0, 1, 0), Particle.HEART, 6, 0.4, 0);
        Fx.dust(target.getLocation().add(0, 1, 0), Color.fromRGB(255, 255, 180),
                1.2f, 20, 0.5);
        // The beam from caster to target is drawn only when healing someone else, because a
        // self-heal would give a zero-length line.
        if (!target.equals(p)) {
            Fx.dustLine(p.getEyeLocation(), target.getEyeLocation(),
                    Color.fromRGB(255, 240, 160), 0.5);
        }
        c.sound(target.getLocation(), "block.amethyst_block.resonate", 1f, 1.6f);
        return true;
    }

    /** Régénération de groupe autour du lanceur. */
    private static boolean blessing(SkillContext c) {
        Player p = c.player();
        // Seconds become ticks at 20 per second, so 10 seconds gives 200 ticks.
        int duration = (int) (c.d("duration", 10) * 20);
        // PotionEffect amplifiers start at 0, so a configured level of 2 becomes amplifier 1, and
        // level 1 becomes amplifier 0.
        int level = c.i("regeneration-level", 2) - 1; // Regeneration II = niveau 2 -> index 1

        for (Player ally : c.combat().alliesAround(p, c.d("radius", 8))) {
            ally.addPotionEffect(new PotionEffect(PotionEffectType.REGENERATION,
                    duration, level, false, true, true));
            Fx.particle(ally.getLocation().add(0, 2, 0), Particle.HAPPY_VILLAGER,
                    10, 0.4, 0);
        }
        Fx.dustCircle(p.getLocation().add(0, 0.2, 0), c.d("radius", 8),
                Color.fromRGB(120, 255, 120), 50);
        c.sound("block.beacon.power_select", 1f, 1.8f);
        return true;
    }

    /** Purifie les alliés : retire les effets négatifs et le feu. */
    private static boolean purify(SkillContext c) {
        Player p = c.player();
        for (Player ally : c.combat().alliesAround(p, c.d("radius", 8))) {
            // The loop walks a snapshot of the effects, so removing effects inside it does not
            // change the collection being iterated.
            for (PotionEffect e : List.copyOf(ally.getActivePotionEffects())) {
                // Only types in NEGATIVE are removed, so positive effects such as regeneration or
                // absorption survive a purify.
                if (NEGATIVE.contains(e.getType())) ally.removePotionEffect(e.getType());
            }
            // Fire and freeze are not potion effects, so they are cleared separately on every ally
            // in the radius.
            ally.setFireTicks(0);
            ally.setFreezeTicks(0);
            Fx.particle(ally.getLocation().add(0, 1, 0), Particle.END_ROD, 12, 0.4, 0.05);
        }
        c.sound("block.respawn_anchor.charge", 1f, 1.6f);
        return true;
    }

    /**
     * Fixed, immutable list of the effect types that purify strips; any type not listed here is
     * left on the ally.
     */
    private static final Set<PotionEffectType> NEGATIVE = Set.of(
            PotionEffectType.POISON, PotionEffectType.WITHER, PotionEffectType.SLOWNESS,
            PotionEffectType.WEAKNESS, PotionEffectType.BLINDNESS, PotionEffectType.NAUSEA,
            PotionEffectType.HUNGER, PotionEffectType.MINING_FATIGUE, PotionEffectType.DARKNESS,
            PotionEffectType.LEVITATION, PotionEffectType.BAD_OMEN, PotionEffectType.UNLUCK);

    /** Grâce divine : soin massif + absorption sur le groupe. */
    private static boolean divineGrace(SkillContext c) {
        Player p = c.player();
        double amount = c.d("amount", 12);
        // The heal amount is read once before the loop, so every ally in the radius receives the
        // same amount.
        for (Player ally : c.combat().alliesAround(p, c.d("radius", 10))) {
            c.combat().heal(p, ally, amount);
            ally.addPotionEffect(new PotionEffect(PotionEffectType.ABSORPTION,
                    (int) (c.d("absorption-seconds", 10) * 20), 0, false, true, true));
            Fx.particle(ally.getLocation().add(0, 1, 0), Particle.TOTEM_OF_UNDYING,
                    30, 0.5, 0.3);
        }
        c.sound("item.totem.use", 0.6f, 1.4f);
        return true;
    }

    /** Lumière sacrée : dégâts magiques AoE, bonus contre les morts-vivants. */
    private static boolean holyLight(SkillContext c) {
        Player p = c.player();
        double radius = c.d("radius", 6);
        double damage = c.d("damage", 5);
        double undeadMult = c.d("undead-multiplier", 2.5);

        Location center = p.getLocation().add(0, 1, 0);
        // Draws one ring per whole block of radius, with 8 particles per block of ring radius: a
        // radius of 6 gives rings at 1 to 6 with 8, 16, up to 48 particles. A fractional radius
        // such as 6.5 still stops at 6.
        for (double r = 1; r <= radius; r++) {
            Fx.circle(center, r, Particle.END_ROD, (int) (r * 8));
        }
        for (LivingEntity e : c.combat().enemiesAround(p, p.getLocation(), radius)) {
            boolean undead = UndeadCheck.isUndead(e);
            // Undead targets take damage times the multiplier, so with the fallbacks they take 5 ×
            // 2.5 = 12.5 magic damage while other targets take 5.
            c.combat().damage(p, e, undead ? damage * undeadMult : damage,
                    CombatService.DamageKind.MAGIC);
            // Taking the larger value means a longer burn already on the target is never shortened
            // to 80 ticks.
            if (undead) e.setFireTicks(Math.max(e.getFireTicks(), 80)); // brûle les morts-vivants
        }
        c.sound("block.beacon.activate", 1f, 2.0f);
        return true;
    }

    /** Racines : ralentit totalement et inflige des dégâts dans le temps. */
    private static boolean entanglingRoots(SkillContext c) {
        Player p = c.player();
        double radius = c.d("radius", 6);
        int duration = (int) (c.d("duration", 4) * 20);
        double dps = c.d("damage-per-second", 1.5);

        List<LivingEntity> targets = c.combat().enemiesAround(p, p.getLocation(), radius);
        // An empty area cancels the cast with a no-target notice and returns false, before any
        // effect or sound is applied.
        if (targets.isEmpty()) {
            c.noTarget();
            return false;
        }
        for (LivingEntity e : targets) {
            // Slowness amplifier 9 is level X. Jump boost at amplifier 128 has its particles and
            // icon hidden, and it lasts as long as the slowness.
            e.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, duration, 9, false, true, true));
            e.addPotionEffect(new PotionEffect(PotionEffectType.JUMP_BOOST, duration, 128, false, false, false));
        }
        c.sound("block.grass.break", 1f, 0.5f);

        // The third argument is the tick duration divided by the step of 10 passed as the second
        // argument, so 4 seconds gives 80 ticks and 8 runs.
        c.repeat(0, 10, duration / 10, t -> {
            for (LivingEntity e : targets) {
                // The target list was captured at cast time, so entities that died or were removed
                // since then are skipped rather than damaged.
                if (!e.isValid()) continue;
                Fx.dust(e.getLocation().add(0, 0.4, 0),
                        Color.fromRGB(70, 120, 30), 1.4f, 10, 0.4);
                // Damage lands on even-numbered runs only, so with runs 10 ticks apart the
                // configured damage-per-second is applied once every 20 ticks, or once per second.
                if (t % 2 == 0) {
                    c.combat().damage(p, e, dps, CombatService.DamageKind.MAGIC);
                }
            }
        });
        return true;
    }

    /** Esprit sauvage : soi-même, buff de dégâts + vie pour la durée. */
    private static boolean wildSpirit(SkillContext c) {
        Player p = c.player();
        double seconds = c.d("duration", 15);
        int duration = (int) (seconds * 20);
        CombatService.Status st = c.combat().status(p);
        // The deadline is stored in wall-clock milliseconds on the shared status, so a recast
        // pushes it later.
        st.wildSpiritUntil = System.currentTimeMillis() + (long) (seconds * 1000);

        c.plugin().stats().setHealthBuff(p, c.d("bonus-health", 8));
        p.addPotionEffect(new PotionEffect(PotionEffectType.STRENGTH, duration,
                c.i("strength-level", 1) - 1, false, true, true));
        p.addPotionEffect(new PotionEffect(PotionEffectType.RESISTANCE, duration,
                c.i("resistance-level", 1) - 1, false, true, true));

        // For example, a cast at T with 15 seconds sets the deadline to T+15000. A recast at
        // T+5000 moves it to T+20000, so the first timer, firing near T+15000, finds the deadline
        // still ahead and keeps the health buff. The 50 ms margin absorbs timer drift.
        c.later(duration, () -> {
            // Retire le bonus de vie sauf si la compétence a été relancée entre-temps.
            if (p.isOnline() && st.wildSpiritUntil <= System.currentTimeMillis() + 50) {
                c.plugin().stats().setHealthBuff(p, 0);
            }
        });
        Fx.particle(p.getLocation().add(0, 1, 0), Particle.COMPOSTER, 40, 0.5, 0.1);
        c.sound("entity.polar_bear.warning", 1f, 0.8f);
        return true;
    }
}
