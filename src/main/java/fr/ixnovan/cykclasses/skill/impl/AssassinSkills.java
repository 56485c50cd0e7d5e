/*
 * Implements seven assassin abilities registered by id. Each returns true when it fires;
 * shadowStep and execution return false when nothing is in sight. Most act at once through
 * teleports, potion effects and single damage calls on the combat service. poisonBlade and parry
 * only write fields of the caster's combat status. lunge is the only one that spreads work over
 * time, through a repeat callback sharing a set of already-hit ids.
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
import org.bukkit.attribute.Attribute;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

public final class AssassinSkills {

    private AssassinSkills() { }

    public static void register(SkillService s) {
        s.register("SHADOW_STEP", AssassinSkills::shadowStep);
        s.register("VANISH", AssassinSkills::vanish);
        s.register("POISON_BLADE", AssassinSkills::poisonBlade);
        s.register("SHADOW_VEIL", AssassinSkills::shadowVeil);
        s.register("EXECUTION", AssassinSkills::execution);
        s.register("PARRY", AssassinSkills::parry);
        s.register("LUNGE", AssassinSkills::lunge);
    }

    /** Pas d'ombre : téléporte derrière la cible et frappe. */
    private static boolean shadowStep(SkillContext c) {
        Player p = c.player();
        LivingEntity t = c.combat().targetInSight(p, c.d("range", 15.0));
        if (t == null) { c.noTarget(); return false; }
        // The target's horizontal facing is zero when it looks straight up or down, so +Z stands
        // in to keep normalize meaningful.
        Vector facing = t.getLocation().getDirection().setY(0);
        if (facing.lengthSquared() == 0) facing = new Vector(0, 0, 1);
        // The spot is 1.2 blocks opposite the target's facing.
        Location behind = t.getLocation().subtract(facing.normalize().multiply(1.2));
        // Feet and head blocks must both be passable; otherwise the caster lands on the target's
        // own position.
        if (!behind.getBlock().isPassable() || !behind.clone().add(0, 1, 0).getBlock().isPassable()) {
            behind = t.getLocation(); // repli : directement sur la cible
        }
        Vector look = t.getLocation().toVector().subtract(behind.toVector());
        // Turns the caster toward the target. After the fallback both positions match and look is
        // zero, so facing is used instead.
        behind.setDirection(look.lengthSquared() == 0 ? facing : look);
        Fx.particle(p.getLocation().add(0, 1, 0), Particle.LARGE_SMOKE, 25, 0.3, 0.02);
        p.teleport(behind);
        Fx.particle(behind.clone().add(0, 1, 0), Particle.LARGE_SMOKE, 25, 0.3, 0.02);
        c.sound("entity.enderman.teleport", 0.8f, 0.6f);
        // Damage comes after the teleport, from the new position.
        c.combat().damage(p, t, c.d("damage", 6.0), CombatService.DamageKind.MELEE);
        return true;
    }

    /** Disparition : invisibilité + vitesse, perte de l'aggro des mobs proches. */
    private static boolean vanish(SkillContext c) {
        Player p = c.player();
        // 6 s becomes 120 ticks. Speed-level 2 becomes amplifier 1, since amplifiers count from
        // zero.
        int ticks = (int) (c.d("duration", 6.0) * 20);
        p.addPotionEffect(new PotionEffect(PotionEffectType.INVISIBILITY, ticks, 0, false, false, true));
        p.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, ticks,
                c.i("speed-level", 2) - 1, false, false, true));
        for (LivingEntity e : p.getLocation().getNearbyLivingEntities(c.d("radius", 16.0))) {
            // Only mobs whose current target is this player drop it; other mobs in the radius keep
            // theirs.
            if (e instanceof Mob m && p.equals(m.getTarget())) m.setTarget(null);
        }
        Fx.particle(p.getLocation().add(0, 1, 0), Particle.SQUID_INK, 30, 0.4, 0.05);
        c.sound("entity.illusioner.mirror_move", 1f, 1f);
        return true;
    }

    /** Lame empoisonnée : prochaines attaques empoisonnées. */
    private static boolean poisonBlade(SkillContext c) {
        Player p = c.player();
        // Only stores charges and poison settings on the caster's status, and no hit is poisoned
        // by this method.
        var st = c.combat().status(p);
        // Overwrites any charges left, so recasting resets to 3. Defaults give 100 ticks at
        // amplifier 1.
        st.poisonCharges = c.i("hits", 3);
        st.poisonTicks = (int) (c.d("poison-seconds", 5.0) * 20);
        st.poisonAmplifier = c.i("poison-level", 2) - 1;
        Fx.dust(p.getLocation().add(0, 1, 0), Color.fromRGB(60, 160, 40), 1.2f, 20, 0.4);
        c.sound("entity.spider.ambient", 1f, 1.6f);
        return true;
    }

    /** Voile d'ombre : aveugle et ralentit les ennemis proches. */
    private static boolean shadowVeil(SkillContext c) {
        Player p = c.player();
        double radius = c.d("radius", 6.0);
        int ticks = (int) (c.d("duration", 5.0) * 20);
        for (LivingEntity e : c.combat().enemiesAround(p, p.getLocation(), radius)) {
            e.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, ticks, 0, false, true, true));
            e.addPotionEffect(new PotionEffect(PotionEffectType.DARKNESS, ticks, 0, false, false, true));
            // Amplifier 1 is Slowness II, while blindness and darkness stay at level I.
            e.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, ticks, 1, false, true, true));
            if (e instanceof Mob m && p.equals(m.getTarget())) m.setTarget(null);
        }
        // For radius 6, rings fall at 1.0, 2.5, 4.0 and 5.5, with 8, 20, 32 and 44 particles. A
        // radius under 1 draws none.
        for (double rr = 1.0; rr <= radius; rr += 1.5) {
            Fx.circle(p.getLocation().add(0, 0.5, 0), rr, Particle.LARGE_SMOKE, (int) (rr * 8));
        }
        c.sound("entity.warden.sonic_charge", 0.6f, 1.6f);
        return true;
    }

    /** Exécution : dégâts bonus selon la vie manquante de la cible. */
    private static boolean execution(SkillContext c) {
        Player p = c.player();
        LivingEntity t = c.combat().targetInSight(p, c.d("range", 4.0));
        if (t == null) { c.noTarget(); return false; }
        var maxAttr = t.getAttribute(Attribute.MAX_HEALTH);
        // Without a max-health attribute, 20 is assumed.
        double max = maxAttr == null ? 20.0 : maxAttr.getValue();
        // For example, a target at 5 of 20 health is missing 0.75, so damage is 5 × (1 + 0.75 × 3)
        // = 16.25. At full health it stays 5.
        double missing = 1.0 - t.getHealth() / max;
        double damage = c.d("damage", 5.0)
                * (1.0 + missing * c.d("missing-health-multiplier", 3.0));
        Fx.dust(t.getLocation().add(0, 1, 0), Color.fromRGB(80, 0, 0), 1.6f, 30, 0.4);
        Fx.particle(t.getLocation().add(0, 1, 0), Particle.SWEEP_ATTACK, 3, 0.3, 0);
        c.sound(t.getLocation(), "entity.player.attack.crit", 1f, 0.6f);
        c.combat().damage(p, t, damage, CombatService.DamageKind.MELEE);
        return true;
    }

    /** Parade : ouvre une courte fenêtre de contre-attaque. */
    private static boolean parry(SkillContext c) {
        Player p = c.player();
        var st = c.combat().status(p);
        // The deadline is in wall-clock milliseconds, so a 1.5 s window puts it 1500 ms ahead.
        // Recasting replaces both the deadline and the counter damage.
        st.parryUntil = System.currentTimeMillis() + (long) (c.d("window", 1.5) * 1000.0);
        st.parryCounter = c.d("counter-damage", 8.0);
        Fx.particle(p.getLocation().add(0, 1, 0), Particle.ENCHANTED_HIT, 15, 0.4, 0.1);
        c.sound("item.shield.block", 1f, 1.4f);
        return true;
    }

    /** Fente : ruée courte qui blesse une fois chaque ennemi traversé. */
    private static boolean lunge(SkillContext c) {
        Player p = c.player();
        Vector dir = p.getLocation().getDirection().normalize().multiply(c.d("power", 1.3));
        // The vertical part is clamped to 0.1–0.4 after scaling, so looking down still lifts a
        // little and looking up gives no big jump.
        dir.setY(Math.max(0.1, Math.min(0.4, dir.getY())));
        p.setVelocity(dir);
        double damage = c.d("damage", 6.0);
        // Holds the ids already damaged; add returns false for repeats, so each enemy is hurt once
        // across all eight runs.
        Set<UUID> hit = new HashSet<>();
        c.sound("entity.player.attack.sweep", 1f, 1.6f);
        c.repeat(1, 1, 8, t -> {
            Fx.particle(p.getLocation().add(0, 1, 0), Particle.CRIT, 3, 0.2, 0);
            // Each run checks a 1.7 radius around chest height at the player's current position,
            // so the check follows the dash.
            for (LivingEntity e : c.combat().enemiesAround(p, p.getLocation().add(0, 1, 0), 1.7)) {
                if (hit.add(e.getUniqueId())) {
                    c.combat().damage(p, e, damage, CombatService.DamageKind.MELEE);
                    c.sound(e.getLocation(), "entity.player.attack.strong", 1f, 1.2f);
                }
            }
        });
        return true;
    }
}
