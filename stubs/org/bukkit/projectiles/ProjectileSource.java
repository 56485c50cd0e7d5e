// Stand-in for the Paper API (org.bukkit.projectiles.ProjectileSource): only what this plug-in calls.
package org.bukkit.projectiles;

import org.bukkit.entity.Projectile;
import org.bukkit.util.Vector;

public interface ProjectileSource {
    <T extends Projectile> T launchProjectile(Class<? extends T> projectile, Vector velocity);
}
