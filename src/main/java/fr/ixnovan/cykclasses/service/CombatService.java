package fr.ixnovan.cykclasses.service;

import fr.ixnovan.cykclasses.CykClasses;
import fr.ixnovan.cykclasses.model.ClassStats;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.FluidCollisionMode;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Tameable;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

/**
 * Services de combat pour les sorts : dégâts et soins, repérage des dégâts de sorts
 * en cours ({@link #isDealingSkillDamage}), statuts temporaires des joueurs
 * (rage, parade, poison, bouclier de mana…) et marques.
 */
public final class CombatService {

    public enum DamageKind { MAGIC, MELEE, RANGED, TRUE }

    /** État temporaire d'un joueur (buffs/débuffs de classe). */
    public static final class Status {
        /** Fin de la rage. */
        public long rageUntil;
        public double rageLifesteal;
        public double rageBonus;

        public long empoweredUntil;
        public double empoweredMultiplier;

        /** Fin de la parade. */
        public long parryUntil;
        public double parryCounter;

        public int poisonCharges;
        public int poisonTicks;
        public int poisonAmplifier;

        /** Fin du bouclier de mana. */
        public long manaShieldUntil;
        public double manaShieldRatio;

        /** Fin de l'esprit sauvage. */
        public long wildSpiritUntil;
    }

    /** Marque posée sur une cible par un lanceur, avec son bonus et son expiration. */
    public record Mark(UUID caster, long until, double bonus) {}

    private final CykClasses plugin;
    /**
     * Keyed by player UUID; entries live until clear is called, not on logout.
     */
    private final Map<UUID, Status> statuses = new HashMap<>();
    private final Map<UUID, Mark> marks = new HashMap<>();
    /**
     * Holds casters only while target.damage runs inside damage; listeners read it through
     * isDealingSkillDamage.
     */
    private final Set<UUID> skillDamage = new HashSet<>();

    public CombatService(CykClasses plugin) {
        this.plugin = plugin;
    }

    // --- Statuts --------------------------------------------------------------------------

    public Status status(Player player) {
        // Created on first access, so this never returns null; use statusIfPresent to avoid
        // creating one.
        return statuses.computeIfAbsent(player.getUniqueId(), k -> new Status());
    }

    public Status statusIfPresent(UUID uuid) {
        return statuses.get(uuid);
    }

    public void clear(UUID uuid) {
        statuses.remove(uuid);
        // Removes marks this player placed on others, not marks placed on this player.
        marks.values().removeIf(m -> m.caster().equals(uuid));
    }

    /** Étourdi : entièrement gelé, comme les cibles de FROST_NOVA le restent au-delà du gel maximal. */
    public boolean isStunned(Entity entity) {
        return entity.isFrozen();
    }

    /** Vrai si le joueur est en train d'infliger les dégâts d'un sort. */
    public boolean isDealingSkillDamage(UUID uuid) {
        return skillDamage.contains(uuid);
    }

    // --- Marques --------------------------------------------------------------------------

    public void mark(LivingEntity target, Player caster, long durationMs, double bonus) {
        // A new mark on the same target replaces any previous one, whoever the caster was.
        marks.put(target.getUniqueId(), new Mark(caster.getUniqueId(),
                System.currentTimeMillis() + durationMs, bonus));
    }

    public Mark markOf(Entity entity) {
        Mark m = marks.get(entity.getUniqueId());
        // Expired marks are dropped lazily here; a mark is still valid at exactly its until time.
        if (m != null && m.until() < System.currentTimeMillis()) {
            marks.remove(entity.getUniqueId());
            return null;
        }
        return m;
    }

    // --- Dégâts ---------------------------------------------------------------------------

    /** Multiplicateur des stats de la classe du lanceur pour la nature de dégât demandée. */
    public double multiplier(Player player, DamageKind kind) {
        ClassStats s = plugin.stats().stats(plugin.profiles().get(player));
        return switch (kind) {
            case MAGIC -> s.magicDamage;
            case MELEE -> s.meleeDamage;
            case RANGED -> s.rangedDamage;
            // TRUE damage ignores class stats.
            case TRUE -> 1.0;
        };
    }

    /**
     * Inflige des dégâts via un sort, le lanceur étant repéré comme infligeant des
     * dégâts de sort pendant l'application. Renvoie les dégâts effectifs.
     */
    public double damage(Player caster, LivingEntity target, double base, DamageKind kind) {
        if (!isValidTarget(caster, target)) return 0;
        double amount = base * multiplier(caster, kind);
        // The flag is set only for the duration of the damage call, and the finally block removes
        // it even if damage throws.
        skillDamage.add(caster.getUniqueId());
        try {
            // Clears invulnerability frames so several quick spell hits all land.
            target.setNoDamageTicks(0);
            target.damage(amount, caster);
        } finally {
            skillDamage.remove(caster.getUniqueId());
        }
        // The counter records the requested amount, not the health the target actually lost.
        plugin.profiles().get(caster).addCounter("damage_dealt", amount);
        plugin.profiles().get(caster).touchCombat();
        return amount;
    }

    /** Soigne {@code target} du montant donné (scalé par le magic-damage du lanceur). */
    public void heal(Player caster, LivingEntity target, double amount) {
        AttributeInstance max = target.getAttribute(Attribute.MAX_HEALTH);
        // Falls back to 20 health when the target has no max health attribute.
        double maxHp = max == null ? 20 : max.getValue();
        double before = target.getHealth();
        // Healing is capped at max health; 18 health, a base of 5 and a 1.2 multiplier gives
        // min(20, 24) = 20.
        double healed = Math.min(maxHp, before + amount * multiplier(caster, DamageKind.MAGIC));
        target.setHealth(healed);
        // Only real gains are counted or shown, so healing a full-health target records nothing.
        if (healed > before) {
            plugin.profiles().get(caster).addCounter("healing_done", healed - before);
            plugin.hud().heal(target, caster, healed - before);
        }
    }

    // --- Ciblage --------------------------------------------------------------------------

    /** Cible valide : vivante, pas soi-même, ni invulnérable, ni son propre animal, ni un allié protégé. */
    public boolean isValidTarget(Player caster, Entity entity) {
        if (!(entity instanceof LivingEntity living)) return false;
        if (entity.equals(caster) || living.isDead() || entity instanceof ArmorStand) return false;
        if (living.isInvulnerable()) return false;
        // The caster's own tamed animals are never targets, but other players' pets are.
        if (entity instanceof Tameable tame && tame.isTamed() && caster.equals(tame.getOwner())) return false;
        if (entity instanceof Player p) {
            if (plugin.parties().isProtectedAlly(caster, p)) return false;
            // With casting.pvp off, players outside the caster's party cannot be targeted; party
            // members still can unless they are protected allies.
            if (!plugin.parties().sameParty(caster, p)
                    && !plugin.getConfig().getBoolean("casting.pvp", true)) return false;
            // Players in creative or spectator mode are never valid targets.
            return p.getGameMode() == GameMode.SURVIVAL
                    || p.getGameMode() == GameMode.ADVENTURE;
        }
        return true;
    }

    /** Entités valides (hostiles) dans un rayon autour d'un point. */
    public List<LivingEntity> enemiesAround(Player caster, Location center, double radius) {
        List<LivingEntity> out = new ArrayList<>();
        for (LivingEntity e : center.getNearbyLivingEntities(radius)) {
            if (isValidTarget(caster, e)) out.add(e);
        }
        return out;
    }

    /** Alliés (membres de la party du lanceur) proches. */
    public Collection<Player> alliesAround(Player caster, double radius) {
        return plugin.parties().membersNear(caster, radius);
    }

    /** Entité valide dans la ligne de visée, jusqu'à {@code range}, ou null. */
    public LivingEntity targetInSight(Player caster, double range) {
        Location eye = caster.getEyeLocation();
        Vector dir = eye.getDirection();
        RayTraceResult result = caster.getWorld().rayTrace(eye, dir, range,
                FluidCollisionMode.NEVER, true, 0.6, e -> isValidTarget(caster, e));
        if (result != null && result.getHitEntity() instanceof LivingEntity le) return le;
        return null;
    }

    /** Allié (party) dans la ligne de visée, ou null. */
    public Player allyInSight(Player caster, double range) {
        Location eye = caster.getEyeLocation();
        RayTraceResult result = caster.getWorld().rayTrace(eye, eye.getDirection(), range,
                FluidCollisionMode.NEVER, true, 0.6,
                e -> e instanceof Player p && !e.equals(caster) && plugin.parties().sameParty(caster, p));
        if (result != null && result.getHitEntity() instanceof Player p) return p;
        return null;
    }

    /** Position visée : bloc touché, sinon point à {@code range} dans la direction du regard. */
    public Location targetLocation(Player caster, double range) {
        Location eye = caster.getEyeLocation();
        RayTraceResult result = caster.getWorld().rayTraceBlocks(eye, eye.getDirection(), range,
                FluidCollisionMode.NEVER, true);
        if (result != null) return result.getHitPosition().toLocation(caster.getWorld());
        // With no block hit, the point sits exactly range blocks from the eye along the look
        // direction.
        return eye.clone().add(eye.getDirection().multiply(range));
    }
}
