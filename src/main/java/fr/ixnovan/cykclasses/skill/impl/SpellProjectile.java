package fr.ixnovan.cykclasses.skill.impl;

import fr.ixnovan.cykclasses.skill.SkillContext;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.bukkit.Location;
import org.bukkit.entity.LivingEntity;
import org.bukkit.util.Vector;

/**
 * Projectile magique générique sans entité.
 *
 * <p>Avance par petits pas à chaque tick, teste les obstacles et les cibles
 * valides localement, et s'arrête à la portée demandée.
 */
final class SpellProjectile {

    private SpellProjectile() {}

    /**
     * @param onHit appelé au premier obstacle/mob touché ; {@code target} vaut
     *              {@code null} si l'impact est sans mob (mur, portée épuisée)
     */
    static void launch(SkillContext c, Location start, Vector direction,
                       double speed, double range,
                       Consumer<Location> trail,
                       BiConsumer<LivingEntity, Location> onHit) {
        // Cloned and normalized so the caller's vector is left untouched and steps use exact
        // lengths.
        Vector dir = direction.clone().normalize();
        Location pos = start.clone();
        // Single-element arrays make these values mutable from inside the repeated lambda.
        double[] travelled = {0};
        boolean[] done = {false};
        // Chaque tick avance de speed blocs, découpés en pas d'au plus 0.4 bloc
        // pour ne pas sauter les cibles ; le timeout couvre toute la portée.
        int maxTicks = (int) Math.ceil(range / speed) + 1;
        c.repeat(0, 1, maxTicks, tick -> {
            // Stays idle for the remaining scheduled ticks after an impact, so onHit runs at most
            // once.
            if (done[0]) return;
            // Speed 1.5 splits into 4 steps of 0.375 blocks; any speed at or below 0.4 uses a
            // single step.
            int steps = Math.max(1, (int) Math.ceil(speed / 0.4));
            double stepLen = speed / steps;
            for (int s = 0; s < steps; s++) {
                pos.add(dir.clone().multiply(stepLen));
                travelled[0] += stepLen;
                trail.accept(pos);

                if (!pos.getBlock().isPassable()) {
                    done[0] = true;
                    // Reports the impact one step back so effects appear in front of the wall, not
                    // inside it.
                    onHit.accept(null, pos.clone().subtract(dir.clone().multiply(stepLen)));
                    return;
                }
                for (LivingEntity e : pos.getNearbyLivingEntities(0.8)) {
                    // The first valid entity found ends flight; invalid entities such as the
                    // caster are passed through.
                    if (c.combat().isValidTarget(c.player(), e)) {
                        done[0] = true;
                        onHit.accept(e, pos.clone());
                        return;
                    }
                }
                // Checked after the hit tests so a target exactly at maximum range is still
                // struck.
                if (travelled[0] >= range) {
                    done[0] = true;
                    onHit.accept(null, pos.clone());
                    return;
                }
            }
        });
    }
}
