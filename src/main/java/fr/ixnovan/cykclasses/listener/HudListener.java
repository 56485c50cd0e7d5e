/*
 * Reports the final damage of each uncancelled hit on a living entity other than an armor stand to
 * the HUD, together with the player held responsible. That player is the direct damager, a
 * projectile's shooter or a tamed pet's owner, and stays null for any other source. A hit counts
 * as critical when the HUD had a critical flag stored for the victim or the vanilla critical flag
 * is set. The HUD is told of the hit as well only when such a player exists.
 */
package fr.ixnovan.cykclasses.listener;

import fr.ixnovan.cykclasses.CykClasses;

import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.Tameable;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;

/**
 * Dégâts flottants : transmet au HUD le dégât final subi par une entité vivante,
 * avec l'attaquant (joueur, tireur ou maître de l'animal) s'il y en a un.
 */
public final class HudListener implements Listener {

    private final CykClasses plugin;

    public HudListener(CykClasses plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDamage(EntityDamageEvent event) {
        // Armor stands are living entities in Bukkit, so they are excluded here to keep them from
        // showing floating damage.
        if (!(event.getEntity() instanceof LivingEntity victim) || victim instanceof ArmorStand) return;

        Player attacker = null;
        boolean vanillaCrit = false;
        boolean hasSource = false;
        if (event instanceof EntityDamageByEntityEvent byEntity) {
            // hasSource is true for any entity-caused damage, even when no player is found, as for
            // a zombie hit; fall or fire damage leaves it false.
            hasSource = true;
            Entity damager = byEntity.getDamager();
            if (damager instanceof Player p) attacker = p;
            else if (damager instanceof Projectile proj && proj.getShooter() instanceof Player p) attacker = p;
            else if (damager instanceof Tameable pet && pet.getOwner() instanceof Player p) attacker = p;
            vanillaCrit = byEntity.isCritical();
        }

        // Critique signalé au HUD par une compétence, ou critique vanilla.
        boolean crit = plugin.hud().consumeCritical(victim) || vanillaCrit;
        // Skill damage is only checked when a player attacker was found, so pet or mob hits never
        // count as skill hits.
        boolean skill = attacker != null && plugin.combat().isDealingSkillDamage(attacker.getUniqueId());

        // Final damage is read at MONITOR priority, after armor and every other handler have
        // adjusted it.
        double damage = event.getFinalDamage();
        plugin.hud().damage(victim, attacker, hasSource, damage, crit, skill);

        if (attacker != null) {
            plugin.hud().onHit(attacker, victim);
        }
    }
}
