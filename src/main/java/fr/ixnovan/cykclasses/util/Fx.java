package fr.ixnovan.cykclasses.util;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.util.Vector;

/**
 * Helpers de rendu (particules, lignes de points, cercles).
 */
public final class Fx {

    private Fx() {}

    /** Particules colorées (DUST) autour du point, avec spread pour du volume. */
    public static void dust(Location loc, Color color, float size, int count, double spread) {
        // The last spawn argument is the extra speed, set to 0 so the dust stays in place; spread
        // is the same on all three axes.
        loc.getWorld().spawnParticle(Particle.DUST, loc, count, spread, spread, spread, 0,
                new Particle.DustOptions(color, size));
    }

    /** Émet une particule simple au point donné. */
    public static void particle(Location loc, Particle particle, int count, double spread, double speed) {
        loc.getWorld().spawnParticle(particle, loc, count, spread, spread, spread, speed);
    }

    /** Cercle de points (XZ) autour du centre. */
    public static void circle(Location center, double radius, Particle particle, int points) {
        World w = center.getWorld();
        for (int i = 0; i < points; i++) {
            // Angles are spaced evenly over a full turn without repeating the start point: 10
            // points are 36° apart.
            double a = (2 * Math.PI * i) / points;
            w.spawnParticle(particle,
                    center.clone().add(Math.cos(a) * radius, 0, Math.sin(a) * radius),
                    1, 0, 0, 0, 0);
        }
    }

    /** Cercle de points colorés (DUST) autour du centre. */
    public static void dustCircle(Location center, double radius, Color color, int points) {
        World w = center.getWorld();
        Particle.DustOptions opt = new Particle.DustOptions(color, 1.3f);
        for (int i = 0; i < points; i++) {
            double a = (2 * Math.PI * i) / points;
            w.spawnParticle(Particle.DUST,
                    center.clone().add(Math.cos(a) * radius, 0, Math.sin(a) * radius),
                    1, 0, 0, 0, 0, opt);
        }
    }

    /** Ligne de particules entre deux points (pas donné entre les points). */
    public static void line(Location from, Location to, Particle particle, double step) {
        Vector dir = to.toVector().subtract(from.toVector());
        double length = dir.length();
        // A zero-length segment would make normalize divide by zero, so nothing is drawn.
        if (length == 0) return;
        dir.normalize().multiply(step);
        Location cur = from.clone();
        // The end point itself is never drawn; a length of 7 with a step of 0.25 gives 28
        // particles from "from" toward "to".
        for (double d = 0; d < length; d += step) {
            from.getWorld().spawnParticle(particle, cur, 1, 0, 0, 0, 0);
            cur.add(dir);
        }
    }

    /** Ligne de points colorés (DUST) entre deux positions, au pas donné. */
    public static void dustLine(Location from, Location to, Color color, double step) {
        Vector dir = to.toVector().subtract(from.toVector());
        double length = dir.length();
        if (length == 0) return;
        dir.normalize().multiply(step);
        Location cur = from.clone();
        Particle.DustOptions opt = new Particle.DustOptions(color, 1.2f);
        // The step must be positive, otherwise the loop never ends.
        for (double d = 0; d < length; d += step) {
            from.getWorld().spawnParticle(Particle.DUST, cur, 1, 0, 0, 0, 0, opt);
            cur.add(dir);
        }
    }
}
