/*
 * Adjusts combat events for players who have a class, and for stunned or marked entities. The
 * LOW-priority stun handlers cancel attacks and target changes first. onAttack then runs at HIGH
 * and scales outgoing damage through marks, class stats, weapon penalties, crits, status buffs and
 * damage-dealt flaws. onDamaged runs later at HIGHEST on the same event when a player is hit,
 * handling parry, damage-taken flaws and mana shield. Several steps read and consume fields of the
 * combat service's per-player Status. Separate handlers detonate tagged arrows and scale healing
 * and hunger through flaws.
 */
package fr.ixnovan.cykclasses.listener;

import fr.ixnovan.cykclasses.CykClasses;
import fr.ixnovan.cykclasses.data.PlayerProfile;
import fr.ixnovan.cykclasses.model.ClassStats;
import fr.ixnovan.cykclasses.model.Flaw;
import fr.ixnovan.cykclasses.model.RpgClass;
import fr.ixnovan.cykclasses.service.CombatService;
import fr.ixnovan.cykclasses.skill.impl.ArcherSkills;
import fr.ixnovan.cykclasses.util.Fx;
import fr.ixnovan.cykclasses.util.Text;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.sound.Sound;

import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.AbstractArrow;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityExhaustionEvent;
import org.bukkit.event.entity.EntityRegainHealthEvent;
import org.bukkit.event.entity.EntityTargetLivingEntityEvent;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/** Applies the damage pipeline : crit, class multipliers, marks, flaws,
 *  parry, mana shield, explosive arrows. */
public final class CombatListener implements Listener {

    private final CykClasses plugin;
    /**
     * Built once from ArcherSkills.EXPLOSIVE_KEY; onProjectileHit reads the blast power that
     * arrows carry under this key.
     */
    private final NamespacedKey explosiveKey;
    /**
     * Time in milliseconds of each player's last weapon-penalty message, used to throttle it.
     */
    private final Map<UUID, Long> lastPenaltyMessage = new HashMap<>();

    public CombatListener(CykClasses plugin) {
        this.plugin = plugin;
        this.explosiveKey = new NamespacedKey(plugin, ArcherSkills.EXPLOSIVE_KEY);
    }

    /** Stunned attackers (or stunned shooters) cannot deal damage. */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onStunnedAttack(EntityDamageByEntityEvent event) {
        Entity damager = event.getDamager();
        // The shooter stands in for the projectile, so an arrow that lands while its shooter is
        // stunned is also blocked.
        if (damager instanceof Projectile p && p.getShooter() instanceof Entity shooter) {
            damager = shooter;
        }
        if (plugin.combat().isStunned(damager)) {
            event.setCancelled(true);
        }
    }

    /** Stunned entities cannot acquire a target. */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onStunnedTarget(EntityTargetLivingEntityEvent event) {
        // A null target means the entity is dropping its target, which stays allowed so stunned
        // mobs can still lose interest.
        if (event.getTarget() != null && plugin.combat().isStunned(event.getEntity())) {
            event.setCancelled(true);
        }
    }

    // ---- outgoing damage ---------------------------------------------

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onAttack(EntityDamageByEntityEvent event) {
        Entity damager = event.getDamager();
        Player attacker = null;
        // Defaults to MELEE; damage from mobs or from non-player projectiles leaves attacker null,
        // so only the mark bonus below applies.
        CombatService.DamageKind kind = CombatService.DamageKind.MELEE;
        if (damager instanceof Player p) {
            attacker = p;
            // The blast of the player's explosive arrow comes from the arrow: ranged, not melee.
            if (event.getCause() == EntityDamageEvent.DamageCause.ENTITY_EXPLOSION) {
                kind = CombatService.DamageKind.RANGED;
            }
        } else if (damager instanceof Projectile proj && proj.getShooter() instanceof Player p) {
            attacker = p;
            kind = CombatService.DamageKind.RANGED;
        }

        // Protected party allies never hurt each other.
        if (attacker != null && event.getEntity() instanceof Player victimPlayer
                && plugin.parties().isProtectedAlly(attacker, victimPlayer)) {
            event.setCancelled(true);
            return;
        }

        double damage = event.getDamage();

        // Marked targets take bonus damage.
        CombatService.Mark mark = plugin.combat().markOf(event.getEntity());
        // Applies to every damager, mobs included; a bonus of 0.25 turns 8 damage into 10.
        if (mark != null) damage *= 1.0 + mark.bonus();

        if (attacker != null) {
            PlayerProfile profile = plugin.profiles().get(attacker);
            RpgClass rc = plugin.classes().effective(profile);
            // Combat time is refreshed even for attackers without an effective class.
            profile.touchCombat();
            if (rc != null) {
                // Skill hits skip the stat, weapon, crit, empowered and poison steps, but rage and
                // damage-dealt flaws below still apply.
                boolean skill = plugin.combat().isDealingSkillDamage(attacker.getUniqueId());
                CombatService.Status st = plugin.combat().statusIfPresent(attacker.getUniqueId());
                long now = System.currentTimeMillis();

                if (!skill) { // skill damage skips class stats
                    ClassStats s = plugin.stats().stats(profile);
                    // The factors multiply in order: stat, weapon penalty, crit, then empowered; 6
                    // base × 1.2 melee × 0.5 penalty × 1.5 crit gives 5.4.
                    damage *= kind == CombatService.DamageKind.MELEE ? s.meleeDamage : s.rangedDamage;
                    damage *= weaponPenalty(attacker, rc);

                    // Crits roll only on melee hits; a critChance of 0.2 succeeds when nextDouble
                    // falls below 0.2.
                    if (kind == CombatService.DamageKind.MELEE
                            && s.critChance > 0 && ThreadLocalRandom.current().nextDouble() < s.critChance) {
                        damage *= s.critMultiplier;
                        // Flag the hit as critical for the HUD.
                        plugin.hud().markCritical(event.getEntity());
                        Fx.particle(event.getEntity().getLocation().add(0, 1, 0), Particle.CRIT, 12, 0.3, 0.2);
                    }
                    if (st != null && kind == CombatService.DamageKind.MELEE) {
                        if (st.empoweredUntil > now) {
                            damage *= st.empoweredMultiplier;
                            // Resetting to 0 makes the empowered buff single-use, even if time
                            // remains on it.
                            st.empoweredUntil = 0;
                            Fx.particle(event.getEntity().getLocation().add(0, 1, 0), Particle.EXPLOSION, 1, 0, 0);
                            attacker.playSound(Sound.sound(Key.key("entity.generic.explode"),
                                    Sound.Source.PLAYER, 0.6f, 1.6f));
                        }
                        if (st.poisonCharges > 0 && event.getEntity() instanceof LivingEntity living) {
                            // One charge is spent per melee hit on a living target; hits on
                            // non-living entities keep the charges.
                            st.poisonCharges--;
                            living.addPotionEffect(new PotionEffect(PotionEffectType.POISON,
                                    st.poisonTicks, st.poisonAmplifier, false, true, true));
                        }
                    }
                }
                // Rage also boosts ranged and skill hits. The lifesteal is based on damage after
                // the rage bonus but before flaws: 10 damage with a 0.5 bonus becomes 15, and a
                // 0.2 lifesteal heals 3, capped at max health.
                if (st != null && st.rageUntil > now) {
                    damage *= 1.0 + st.rageBonus;
                    double heal = damage * st.rageLifesteal;
                    AttributeInstance max = attacker.getAttribute(Attribute.MAX_HEALTH);
                    if (max != null) attacker.setHealth(Math.min(max.getValue(), attacker.getHealth() + heal));
                }

                // A skill hit counts as SKILL even if it was also ranged.
                Flaw.Kind flawKind = skill ? Flaw.Kind.SKILL
                        : (kind == CombatService.DamageKind.RANGED ? Flaw.Kind.RANGED : Flaw.Kind.MELEE);
                String[] targetNames = entityNames(event.getEntity());
                for (Flaw f : plugin.stats().flaws(profile)) {
                    // A flaw with an empty kinds list matches every kind, and matching flaws stack
                    // multiplicatively.
                    if (f.type == Flaw.Type.DAMAGE_DEALT && (f.kinds.isEmpty() || f.kinds.contains(flawKind))
                            && Flaw.matchesName(f.targets, targetNames) && f.active(attacker)) {
                        damage *= f.multiplier;
                    }
                }

                // The counter records final non-skill damage after every multiplier.
                if (!skill) profile.addCounter("damage_dealt", damage);
            }
        }
        event.setDamage(Math.max(0, damage));
    }

    /** Multiplies damage by every active weapon-penalty flaw matching the held
     *  item; notifies the player at most once every 30 seconds. */
    private double weaponPenalty(Player attacker, RpgClass rc) {
        ItemStack hand = attacker.getInventory().getItemInMainHand();
        double mult = 1.0;
        // The profile is fetched again here; rc is not read.
        for (Flaw f : plugin.stats().flaws(plugin.profiles().get(attacker))) {
            if (f.type == Flaw.Type.WEAPON_PENALTY && f.matches(hand.getType())
                    && f.active(attacker)) {
                mult *= f.multiplier;
            }
        }
        // Only a net penalty (below 1.0) is announced; multipliers at or above 1.0 stay silent.
        if (mult < 1.0) {
            long now = System.currentTimeMillis();
            Long last = lastPenaltyMessage.get(attacker.getUniqueId());
            // A player with no recorded message is notified on the first penalised hit.
            if (last == null || now - last > 30_000) {
                lastPenaltyMessage.put(attacker.getUniqueId(), now);
                plugin.messages().send(attacker, "flaw-weapon-penalty", Text.ph("penalty", Text.percent(mult)));
            }
        }
        return mult;
    }

    // ---- incoming damage ---------------------------------------------

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onDamaged(EntityDamageEvent event) {
        if (!(event.getEntity() instanceof Player victim)) return;
        PlayerProfile profile = plugin.profiles().getIfLoaded(victim.getUniqueId());
        // Players whose profile is not loaded take damage unchanged.
        if (profile == null) return;
        RpgClass rc = plugin.classes().effective(profile);
        if (rc == null) return;
        long now = System.currentTimeMillis();

        CombatService.Status st = plugin.combat().statusIfPresent(victim.getUniqueId());
        // Parry works only against entity damage. It cancels the whole hit, so no flaw or
        // mana-shield step runs for it.
        if (st != null && st.parryUntil > now && event instanceof EntityDamageByEntityEvent byEntity) {
            LivingEntity source = null;
            // A projectile resolves to its living shooter, so ranged attackers are countered too.
            if (byEntity.getDamager() instanceof LivingEntity le) source = le;
            else if (byEntity.getDamager() instanceof Projectile proj
                    && proj.getShooter() instanceof LivingEntity shooter) source = shooter;
            // Cleared before the counter-hit so one parry absorbs exactly one hit.
            st.parryUntil = 0;
            event.setCancelled(true);
            victim.playSound(Sound.sound(Key.key("item.shield.block"), Sound.Source.PLAYER, 1f, 1.8f));
            Fx.particle(victim.getLocation().add(0, 1, 0), Particle.ENCHANTED_HIT, 20, 0.4, 0.2);
            if (source != null && plugin.combat().isValidTarget(victim, source)) {
                // The counter deals the fixed parryCounter amount as melee, whatever the incoming
                // damage was.
                plugin.combat().damage(victim, source, st.parryCounter, CombatService.DamageKind.MELEE);
            }
            return;
        }

        String cause = event.getCause().name();
        // The damageTaken stat scales every incoming cause, including environmental ones.
        double damage = event.getDamage() * plugin.stats().stats(profile).damageTaken;

        Entity source = null;
        if (event instanceof EntityDamageByEntityEvent byEntity) {
            source = byEntity.getDamager();
            if (source instanceof Projectile proj && proj.getShooter() instanceof Entity shooter) source = shooter;
        }
        String[] sourceNames = entityNames(source);
        // A flaw that lists damagers needs a source, so environmental damage never matches it; an
        // empty damagers list matches any source.
        for (Flaw f : plugin.stats().flaws(profile)) {
            if (f.type == Flaw.Type.DAMAGE_TAKEN && f.matchesCause(cause)
                    && (f.damagers.isEmpty() || (source != null && Flaw.matchesName(f.damagers, sourceNames)))
                    && f.active(victim)) {
                damage *= f.multiplier;
            }
        }

        // Absorbing costs 2 mana per HP. With 10 damage and a 0.4 ratio, 4 is absorbed for 8 mana.
        // With only 5 mana, 2.5 is absorbed, mana drops to 0 and 7.5 damage remains.
        if (st != null && st.manaShieldUntil > now && damage > 0) {
            double absorbed = damage * st.manaShieldRatio;
            double cost = absorbed * 2; // 2 mana per absorbed HP
            if (profile.getMana() < cost) {
                absorbed = profile.getMana() / 2.0;
                cost = profile.getMana();
            }
            profile.setMana(profile.getMana() - cost);
            damage -= absorbed;
            if (absorbed > 0) {
                Fx.particle(victim.getLocation().add(0, 1, 0), Particle.ENCHANT, 15, 0.4, 0.5);
            }
        }

        event.setDamage(Math.max(0, damage));
        profile.addCounter("damage_taken", damage);
        // Only damage from an entity refreshes the combat timer.
        if (event instanceof EntityDamageByEntityEvent) profile.touchCombat();
    }

    /**
     * Returns the type name and either "MYTHIC:" plus the internal name or null. The second entry
     * is null when no mythic hook is present or the entity is not known to it, and the array is
     * empty for a null entity.
     */
    private String[] entityNames(Entity entity) {
        if (entity == null) return new String[0];
        String mythic = plugin.mythic() == null ? null
                : plugin.mythic().info(entity).map(i -> "MYTHIC:" + i.internalName()).orElse(null);
        return new String[] {entity.getType().name(), mythic};
    }

    // ---- special projectiles / misc flaws ----------------------------

    @EventHandler(ignoreCancelled = true)
    public void onProjectileHit(ProjectileHitEvent event) {
        // Only arrows carrying a DOUBLE under explosiveKey explode; other projectiles and untagged
        // arrows are ignored.
        if (!(event.getEntity() instanceof AbstractArrow arrow)) return;
        Double power = arrow.getPersistentDataContainer().get(explosiveKey, PersistentDataType.DOUBLE);
        if (power == null) return;
        Entity shooter = arrow.getShooter() instanceof Entity e ? e : null;
        // The blast neither sets fire nor breaks blocks. Passing the shooter as source is what
        // lets onAttack see the player as damager with the ENTITY_EXPLOSION cause.
        arrow.getWorld().createExplosion(arrow.getLocation(), power.floatValue(), false, false, shooter);
        // Removing the arrow stops it lingering after the blast.
        arrow.remove();
    }

    @EventHandler(ignoreCancelled = true)
    public void onRegain(EntityRegainHealthEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        PlayerProfile profile = plugin.profiles().getIfLoaded(player.getUniqueId());
        if (profile == null || !profile.hasClass()) return;
        for (Flaw f : plugin.stats().flaws(profile)) {
            if (f.type == Flaw.Type.HEALING_REDUCTION && f.active(player)) {
                // Every active healing-reduction flaw multiplies in turn, so two 0.5 flaws leave a
                // quarter of the healing.
                event.setAmount(event.getAmount() * f.multiplier);
            }
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onExhaustion(EntityExhaustionEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        PlayerProfile profile = plugin.profiles().getIfLoaded(player.getUniqueId());
        if (profile == null || !profile.hasClass()) return;
        for (Flaw f : plugin.stats().flaws(profile)) {
            if (f.type == Flaw.Type.HUNGER && f.active(player)) {
                // Matching hunger flaws stack multiplicatively; the double multiplier is narrowed
                // to float to fit the exhaustion value.
                event.setExhaustion(event.getExhaustion() * (float) f.multiplier);
            }
        }
    }
}
