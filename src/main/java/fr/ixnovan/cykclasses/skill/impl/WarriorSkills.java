/*
 * Registers seven Warrior skill handlers with a SkillService under string keys, each one taking a
 * SkillContext and returning whether the cast went through. Each handler reads its tunable numbers
 * through c.d or c.i with built-in defaults, then acts at once or schedules work with c.repeat,
 * sending damage through c.combat(). BLOOD_RAGE and SHATTERING_BLOW mostly write timed fields on
 * the caster's CombatService.Status, so their effect depends on code that reads those fields
 * later. JUDGMENT is the only handler that can return false, when it finds no target.
 */
package fr.ixnovan.cykclasses.skill.impl;

import fr.ixnovan.cykclasses.service.CombatService;
import fr.ixnovan.cykclasses.skill.SkillContext;
import fr.ixnovan.cykclasses.skill.SkillService;
import fr.ixnovan.cykclasses.util.Fx;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

/** Compétences du Guerrier. */
public final class WarriorSkills {

    /**
     * Holder for static handlers only, so it is never instantiated.
     */
    private WarriorSkills() {}

    /**
     * Each key is bound to a method reference of shape boolean(SkillContext).
     */
    public static void register(SkillService s) {
        s.register("CHARGE", WarriorSkills::charge);
        s.register("WAR_CRY", WarriorSkills::warCry);
        s.register("WHIRLWIND", WarriorSkills::whirlwind);
        s.register("BLOOD_RAGE", WarriorSkills::bloodRage);
        s.register("SHATTERING_BLOW", WarriorSkills::shatteringBlow);
        s.register("HOLY_SHIELD", WarriorSkills::holyShield);
        s.register("JUDGMENT", WarriorSkills::judgment);
    }

    // CHARGE — offensif : élan vers l'avant, chaque ennemi croisé est frappé et repoussé une seule fois.
    private static boolean charge(SkillContext c) {
        Player p = c.player();
        double power = c.d("power", 1.6);
        double damage = c.d("damage", 6.0);
        double radius = c.d("radius", 1.8);
        // Zeroing Y before normalizing makes the dash speed independent of pitch, so power 1.6
        // gives horizontal speed 1.6 whether looking up or down; Y is then set to 0.25 for a small
        // hop.
        Vector dir = p.getLocation().getDirection().setY(0).normalize().multiply(power).setY(0.25);
        p.setVelocity(dir);
        c.sound("entity.ravager.roar", 0.7f, 1.4f);
        // Shared by every scheduled tick of this cast, so hit.add returns false for an enemy
        // already struck and each enemy is hit once per charge.
        Set<UUID> hit = new HashSet<>();
        c.repeat(1L, 1L, 10, tick -> {
            Fx.particle(p.getLocation().add(0, 0.5, 0), Particle.CLOUD, 4, 0.3, 0.02);
            for (LivingEntity e : c.combat().enemiesAround(p, p.getLocation(), radius)) {
                if (hit.add(e.getUniqueId())) {
                    c.combat().damage(p, e, damage, CombatService.DamageKind.MELEE);
                    // Knockback follows the dash direction at 0.8 of its length with a fixed lift;
                    // clone keeps dir, which Vector methods would otherwise mutate, intact for
                    // later ticks.
                    e.setVelocity(dir.clone().multiply(0.8).setY(0.45));
                    c.sound(e.getLocation(), "entity.player.attack.knockback", 1.0f, 0.8f);
                }
            }
        });
        return true;
    }

    // WAR_CRY — protection : Force + Résistance aux alliés proches.
    private static boolean warCry(SkillContext c) {
        Player p = c.player();
        double radius = c.d("radius", 8.0);
        // Seconds to ticks at 20 per second, so the default 10 gives 200.
        int dur = (int) (c.d("duration", 10.0) * 20);
        // Config levels count from 1 while amplifiers count from 0, so level 1 becomes amplifier
        // 0; a resistance-level of 0 gives -1 and the check below skips resistance.
        int sLevel = c.i("strength-level", 1) - 1;
        int rLevel = c.i("resistance-level", 1) - 1;
        for (Player ally : c.combat().alliesAround(p, radius)) {
            ally.addPotionEffect(new PotionEffect(PotionEffectType.STRENGTH, dur, sLevel, false, true, true));
            if (rLevel >= 0) {
                ally.addPotionEffect(new PotionEffect(PotionEffectType.RESISTANCE, dur, rLevel, false, true, true));
            }
            Fx.particle(ally.getLocation().add(0, 1, 0), Particle.ANGRY_VILLAGER, 6, 0.5, 0);
        }
        Fx.dustCircle(p.getLocation().add(0, 0.2, 0), radius, Color.fromRGB(200, 40, 40), 48);
        c.sound("entity.evoker.prepare_attack", 1.0f, 0.6f);
        return true;
    }

    // WHIRLWIND — offensif : plusieurs coups en zone autour du joueur, avec recul.
    private static boolean whirlwind(SkillContext c) {
        Player p = c.player();
        double radius = c.d("radius", 4.0);
        double damage = c.d("damage", 5.0);
        double knockback = c.d("knockback", 0.8);
        int hits = c.i("hits", 3);
        // Unlike CHARGE there is no hit set, so an enemy in range takes damage on every pass, 6
        // ticks apart; the sound pitch rises 0.15 per tick value.
        c.repeat(0, 6, hits, tick -> {
            Location center = p.getLocation().add(0, 1, 0);
            Fx.circle(center, radius * 0.8, Particle.SWEEP_ATTACK, 10);
            c.sound("entity.player.attack.sweep", 1.0f, 0.8f + tick * 0.15f);
            for (LivingEntity e : c.combat().enemiesAround(p, p.getLocation(), radius)) {
                c.combat().damage(p, e, damage, CombatService.DamageKind.MELEE);
                // Pushes from caster toward enemy; the length check avoids normalizing a zero
                // vector when both stand on the same spot.
                Vector kb = e.getLocation().toVector().subtract(p.getLocation().toVector());
                if (kb.lengthSquared() > 0) e.setVelocity(kb.normalize().multiply(knockback).setY(0.3));
            }
        });
        return true;
    }

    // BLOOD_RAGE — offensif : rage (vol de vie + bonus de dégâts) et vitesse.
    private static boolean bloodRage(SkillContext c) {
        Player p = c.player();
        CombatService.Status st = c.combat().status(p);
        // Wall-clock deadline in milliseconds, so 10 seconds gives now plus 10000; recasting
        // overwrites it.
        st.rageUntil = System.currentTimeMillis() + (long) (c.d("duration", 10.0) * 1000);
        st.rageLifesteal = c.d("lifesteal", 0.25);
        st.rageBonus = c.d("damage-bonus", 0.3);
        // The same duration key drives the speed ticks and the particle count, keeping all three
        // in step.
        p.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, (int) (c.d("duration", 10.0) * 20), 0, false, false, true));
        // duration times 4 runs spaced 5 ticks apart span duration seconds, so 10 seconds gives 40
        // puffs.
        c.repeat(0, 5, (int) (c.d("duration", 10.0) * 4), tick ->
                Fx.dust(p.getLocation().add(0, 1, 0), Color.fromRGB(150, 0, 0), 1.4f, 4, 0.4));
        c.sound("entity.wither.ambient", 0.6f, 1.6f);
        return true;
    }

    // SHATTERING_BLOW — offensif : renforce les coups du joueur pendant une fenêtre limitée.
    private static boolean shatteringBlow(SkillContext c) {
        Player p = c.player();
        CombatService.Status st = c.combat().status(p);
        // Overwrites any earlier window; the multiplier applies only where Status is read on later
        // hits.
        st.empoweredUntil = System.currentTimeMillis() + (long) (c.d("window", 6.0) * 1000);
        st.empoweredMultiplier = c.d("multiplier", 2.5);
        Fx.particle(p.getLocation().add(0, 1.2, 0), Particle.CRIT, 25, 0.4, 0.2);
        c.sound("item.trident.thunder", 0.5f, 1.8f);
        return true;
    }

    // HOLY_SHIELD — protection : absorption aux alliés proches.
    private static boolean holyShield(SkillContext c) {
        Player p = c.player();
        double radius = c.d("radius", 8.0);
        int dur = (int) (c.d("duration", 15.0) * 20);
        // Default level 2 becomes amplifier 1.
        int level = c.i("absorption-level", 2) - 1;
        for (Player ally : c.combat().alliesAround(p, radius)) {
            ally.addPotionEffect(new PotionEffect(PotionEffectType.ABSORPTION, dur, level, false, true, true));
            Fx.dust(ally.getLocation().add(0, 1, 0), Color.fromRGB(255, 220, 90), 1.5f, 20, 0.5);
        }
        c.sound("block.beacon.power_select", 1.0f, 1.5f);
        return true;
    }

    // JUDGMENT — offensif : colonne de lumière sur la cible visée, bonus contre les morts-vivants.
    private static boolean judgment(SkillContext c) {
        Player p = c.player();
        LivingEntity target = c.combat().targetInSight(p, c.d("range", 20.0));
        if (target == null) {
            // Failure path: feedback via noTarget, then false.
            c.noTarget();
            return false;
        }
        double damage = c.d("damage", 8.0);
        // With defaults, 8 times 1.5 gives 12 damage against undead.
        if (UndeadCheck.isUndead(target)) damage *= c.d("undead-multiplier", 1.5);
        Location top = target.getLocation().add(0, 8, 0);
        // The line falls 7 blocks at a 0.25 step, so dustLine spawns 28 points.
        Fx.dustLine(top, target.getLocation().add(0, 1, 0), Color.fromRGB(255, 240, 150), 0.25);
        Fx.particle(target.getLocation().add(0, 1, 0), Particle.END_ROD, 20, 0.5, 0.1);
        c.sound(target.getLocation(), "entity.lightning_bolt.impact", 1.0f, 1.4f);
        // Counted as MAGIC, unlike the MELEE hits of CHARGE and WHIRLWIND.
        c.combat().damage(p, target, damage, CombatService.DamageKind.MAGIC);
        // 60 ticks is 3 seconds of glowing with no particles or icon.
        target.addPotionEffect(new PotionEffect(PotionEffectType.GLOWING, 60, 0, false, false, false));
        return true;
    }
}
