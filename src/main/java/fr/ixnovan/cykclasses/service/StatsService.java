/*
 * Derives each player's combined stats from class, race, traits, weaknesses, job, attributes, gear
 * and skill-tree ranks, caches the result per UUID, and pushes it onto the player as attribute
 * modifiers. compute() folds every enabled source into one StatModifier plus lists of flaws,
 * effects and per-skill tweaks. computed() keeps that result until invalidate or invalidateAll
 * drops it, so any change to a source needs an invalidation before the next read. apply() always
 * invalidates first, sets four keyed transient modifiers and lowers health and mana to the new
 * maxima; clear() removes them. Skill and attribute point budgets come from config values and the
 * player's level.
 */
package fr.ixnovan.cykclasses.service;

import fr.ixnovan.cykclasses.CykClasses;
import fr.ixnovan.cykclasses.config.Modules;
import fr.ixnovan.cykclasses.content.AttributeDef;
import fr.ixnovan.cykclasses.content.Job;
import fr.ixnovan.cykclasses.content.PermanentEffect;
import fr.ixnovan.cykclasses.content.Race;
import fr.ixnovan.cykclasses.content.SkillMod;
import fr.ixnovan.cykclasses.content.SkillTree;
import fr.ixnovan.cykclasses.content.Trait;
import fr.ixnovan.cykclasses.content.TreeNode;
import fr.ixnovan.cykclasses.content.Weakness;
import fr.ixnovan.cykclasses.data.PlayerProfile;
import fr.ixnovan.cykclasses.model.ClassStats;
import fr.ixnovan.cykclasses.model.Flaw;
import fr.ixnovan.cykclasses.model.RpgClass;
import fr.ixnovan.cykclasses.model.StatModifier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlotGroup;

public final class StatsService {

    /** The cross-class general skill tree, shared by everyone. */
    public static final String COMMON_TREE = "commun";

    private final CykClasses plugin;

    /**
     * Each stat has its own key, so its modifier can be replaced or removed without touching
     * modifiers from other sources.
     */
    private final NamespacedKey healthKey;
    private final NamespacedKey speedKey;
    private final NamespacedKey armorKey;
    private final NamespacedKey attackSpeedKey;
    /**
     * Separate from the class health key: apply() never touches it, and only setHealthBuff and
     * clear() change the buff.
     */
    private final NamespacedKey buffKey;

    /** Everything derived from one profile, computed in a single pass and cached per player. */
    private record Computed(ClassStats stats, List<Flaw> flaws, List<PermanentEffect> effects,
                            Map<String, SkillMod> skillMods) {}

    /**
     * Entries persist until invalidated, including stats computed while gear could not be read.
     */
    private final Map<UUID, Computed> cache = new HashMap<>();

    public StatsService(CykClasses plugin) {
        this.plugin = plugin;
        this.healthKey = new NamespacedKey(plugin, "class_health");
        this.speedKey = new NamespacedKey(plugin, "class_speed");
        this.armorKey = new NamespacedKey(plugin, "class_armor");
        this.attackSpeedKey = new NamespacedKey(plugin, "class_attack_speed");
        this.buffKey = new NamespacedKey(plugin, "skill_health_buff");
    }

    // ------------------------------------------------------------------ resolution

    private Computed compute(PlayerProfile profile) {
        RpgClass rc = plugin.classes().effective(profile);
        // With no effective class, the player gets default stats and no flaws, effects or tweaks.
        if (rc == null) return new Computed(ClassStats.DEFAULT, List.of(), List.of(), Map.of());
        StatModifier mod = new StatModifier();
        // A copy, so that adding race, trait and weakness flaws leaves the class's own list
        // unchanged.
        List<Flaw> flaws = new ArrayList<>(rc.flaws());
        List<PermanentEffect> effects = new ArrayList<>();
        Map<String, SkillMod> skillMods = new HashMap<>();

        Modules modules = plugin.modules();

        // Race: stat modifiers, flaws and permanent effects.
        Race race = modules.races()
                ? plugin.content().race(profile.getRaceId()) : null;
        if (race != null) {
            mod.add(race.modifiers());
            flaws.addAll(race.flaws());
            effects.addAll(race.effects());
            // A race at odds with the chosen class or subclass adds penalty modifiers and flaws.
            Race.Affinity penalty =
                    race.penaltyFor(profile.getClassId(), profile.getSubclassId());
            if (penalty != null) {
                mod.add(penalty.modifiers());
                flaws.addAll(penalty.flaws());
            }
        }

        // Traits: stat modifiers, flaws and permanent effects. Only the chosen ones count.
        for (String id : modules.traits() ? profile.getTraits() : List.<String>of()) {
            Trait t = plugin.content().trait(id);
            if (t == null) continue;
            mod.add(t.modifiers());
            flaws.addAll(t.flaws());
            effects.addAll(t.effects());
        }

        // Weaknesses: stat modifiers, flaws and permanent effects.
        if (modules.weaknesses()) {
            for (Weakness w : plugin.character().weaknessesOf(profile)) {
                mod.add(w.modifiers());
                flaws.addAll(w.flaws());
                effects.addAll(w.effects());
            }
        }

        // Job: its stat modifiers and effects, plus those of the specialization the player has chosen.
        Job job = modules.jobs()
                ? plugin.content().job(profile.getJobId()) : null;
        if (job != null) {
            mod.add(job.modifiers());
            effects.addAll(job.effects());
            String specId = profile.getJobSpec(job.id());
            // The chosen specialization is stored per job id, so only the spec for the current job
            // counts.
            Job.Specialization spec =
                    specId == null ? null : job.specializations().get(specId);
            if (spec != null) {
                mod.add(spec.modifiers());
                effects.addAll(spec.effects());
            }
        }

        // Character attributes.
        if (modules.attributes()) {
            for (AttributeDef a : plugin.content().attributes()) {
                // Each attribute's per-point modifiers are added with the player's points in it as
                // the factor, so zero points add nothing.
                mod.add(a.perPoint(), profile.getAttribute(a.id()));
            }
        }

        // Gear: stats from equipped items.
        Player online = Bukkit.getPlayer(profile.getUuid());
        // Gear only counts while the player is online, and the result is cached, so equipment
        // changes need an invalidation to show.
        if (online != null && plugin.gear() != null) {
            mod.add(plugin.gear().equipped(online));
        }

        // Skill tree nodes the player has ranked up, scaled by rank.
        for (SkillTree tree : modules.skillTree() ? treesOf(profile) : List.<SkillTree>of()) {
            for (TreeNode node : tree.nodes().values()) {
                // Ranks are stored under "treeClassId:nodeId", so the same node id in the class
                // tree and the common tree is ranked separately.
                int rank = profile.getNodeRank(tree.classId() + ":" + node.id());
                if (rank > 0) {
                    mod.add(node.modifiers(), rank);
                    // Per-skill tweaks, accumulated per skill and scaled by rank.
                    node.skillMods().forEach((skill, sm) -> skillMods
                            .computeIfAbsent(skill, k -> new SkillMod()).add(sm, rank));
                }
            }
        }

        // All gathered modifiers are applied in one step onto the class's base stats.
        return new Computed(rc.stats.apply(mod), flaws, effects, skillMods);
    }

    private Computed computed(PlayerProfile profile) {
        // A null profile gets defaults, and nothing is cached for it.
        if (profile == null) return new Computed(ClassStats.DEFAULT, List.of(), List.of(), Map.of());
        // Computed on the first read only; later reads return the same object until the entry is
        // invalidated.
        return cache.computeIfAbsent(profile.getUuid(), k -> compute(profile));
    }

    /** The trees a player draws from: their own class's, then the common one. */
    public List<SkillTree> treesOf(PlayerProfile profile) {
        List<SkillTree> out = new ArrayList<>();
        // A missing own tree or common tree is simply left out of the list.
        SkillTree own = plugin.content().tree(profile.getClassId());
        if (own != null) out.add(own);
        SkillTree common = plugin.content().tree(COMMON_TREE);
        if (common != null) out.add(common);
        return out;
    }

    /** Drop a player's derived stats so the next read recomputes. Call after anything that changes them. */
    public void invalidate(UUID uuid) {
        cache.remove(uuid);
    }

    public void invalidateAll() {
        cache.clear();
    }

    public ClassStats stats(PlayerProfile profile) {
        return computed(profile).stats();
    }

    /** The flaws a player suffers, from their class, race, traits and weaknesses. */
    public List<Flaw> flaws(PlayerProfile profile) {
        return computed(profile).flaws();
    }

    /** The permanent effects their race, traits, weaknesses and job keep active. */
    public List<PermanentEffect> effects(PlayerProfile profile) {
        return computed(profile).effects();
    }

    /** The per-skill tweaks their skill tree unlocks add for one skill - empty for most. */
    public SkillMod skillMod(PlayerProfile profile, String skillId) {
        // The lookup uses the lower-cased id; with no tweaks, a fresh empty SkillMod comes back
        // rather than null.
        SkillMod m = computed(profile).skillMods().get(skillId.toLowerCase(Locale.ROOT));
        return m == null ? new SkillMod() : m;
    }

    public double maxMana(PlayerProfile profile) {
        // A classless profile has zero max mana.
        if (!profile.hasClass()) return 0;
        return stats(profile).maxMana(profile.getLevel());
    }

    /** Skill points the player has earned in total, before spending any. */
    public int totalSkillPoints(PlayerProfile p) {
        FileConfiguration c = plugin.getConfig();
        // With the defaults, a level-5 player with no bonus points has 1 + 1 * 4 + 0 = 5 points.
        return c.getInt("progression.starting-skill-points", 1)
                + c.getInt("progression.skill-points-per-level", 1) * (p.getLevel() - 1)
                + p.getBonusSkillPoints();
    }
    public int spentSkillPoints(PlayerProfile p) {
        int spent = 0;
        for (SkillTree tree : treesOf(p)) {
            for (TreeNode node : tree.nodes().values()) {
                // Cost is charged per rank, so rank 2 on a node costing 3 spends 6.
                spent += p.getNodeRank(tree.classId() + ":" + node.id()) * node.cost();
            }
        }
        return spent;
    }
    public int availableSkillPoints(PlayerProfile p) {
        // Clamped at zero when points already spent exceed the current total.
        return Math.max(0, totalSkillPoints(p) - spentSkillPoints(p));
    }

    public int totalAttributePoints(PlayerProfile p) {
        FileConfiguration c = plugin.getConfig();
        // With the defaults, level 4 gives 3 + 2 * 3 = 9 attribute points, plus any bonus.
        return c.getInt("progression.starting-attribute-points", 3)
                + c.getInt("progression.attribute-points-per-level", 2) * (p.getLevel() - 1)
                + p.getBonusAttributePoints();
    }
    public int availableAttributePoints(PlayerProfile p) {
        return Math.max(0, totalAttributePoints(p) - p.spentAttributePoints());
    }

    // ------------------------------------------------------------------ applying to a player

    /** Re-applies all stat attribute modifiers and clamps health/mana. */
    public void apply(Player player) {
        PlayerProfile profile = plugin.profiles().get(player);
        // Dropped first so the stats read below reflect the player's current sources.
        invalidate(player.getUniqueId());
        RpgClass rc = plugin.classes().effective(profile);
        if (rc == null) {
            // Without a class, every class modifier and the health buff are removed instead.
            clear(player);
            return;
        }
        ClassStats s = stats(profile);
        int level = profile.getLevel();

        set(player, Attribute.MAX_HEALTH, healthKey, s.bonusHealth(level), AttributeModifier.Operation.ADD_NUMBER);
        set(player, Attribute.MOVEMENT_SPEED, speedKey, s.speed, AttributeModifier.Operation.ADD_SCALAR);
        set(player, Attribute.ARMOR, armorKey, s.armor, AttributeModifier.Operation.ADD_NUMBER);
        set(player, Attribute.ATTACK_SPEED, attackSpeedKey, s.attackSpeed, AttributeModifier.Operation.ADD_SCALAR);

        // Current health is lowered when the new max health is below it, and mana likewise below.
        AttributeInstance health = player.getAttribute(Attribute.MAX_HEALTH);
        if (health != null && player.getHealth() > health.getValue()) {
            player.setHealth(health.getValue());
        }
        double max = maxMana(profile);
        if (profile.getMana() > max) {
            profile.setMana(max);
        }
    }

    /** Removes every class modifier and the health buff, then clamps health. */
    public void clear(Player player) {
        // The cache entry is dropped so later reads recompute from the player's current state.
        invalidate(player.getUniqueId());
        remove(player, Attribute.MAX_HEALTH, healthKey);
        // Unlike apply(), this also removes the skill health buff.
        remove(player, Attribute.MAX_HEALTH, buffKey);
        remove(player, Attribute.MOVEMENT_SPEED, speedKey);
        remove(player, Attribute.ARMOR, armorKey);
        remove(player, Attribute.ATTACK_SPEED, attackSpeedKey);
        AttributeInstance health = player.getAttribute(Attribute.MAX_HEALTH);
        if (health != null && player.getHealth() > health.getValue()) {
            player.setHealth(health.getValue());
        }
    }

    /** Sets a temporary max-health buffer from a skill. */
    public void setHealthBuff(Player player, double amount) {
        set(player, Attribute.MAX_HEALTH, buffKey, amount, AttributeModifier.Operation.ADD_NUMBER);
        AttributeInstance health = player.getAttribute(Attribute.MAX_HEALTH);
        if (health != null && player.getHealth() > health.getValue()) {
            player.setHealth(health.getValue());
        }
    }

    private void set(Player player, Attribute attribute, NamespacedKey key, double amount, AttributeModifier.Operation op) {
        AttributeInstance inst = player.getAttribute(attribute);
        if (inst == null) return;
        // Removing the keyed modifier first means a repeated call replaces it instead of colliding
        // with the existing one.
        inst.removeModifier(key);
        // A zero amount leaves no modifier in place.
        if (amount != 0) {
            // Transient modifiers are not saved with player data, so apply() must run again for
            // them to return after a rejoin.
            inst.addTransientModifier(new AttributeModifier(key, amount, op, EquipmentSlotGroup.ANY));
        }
    }

    private void remove(Player player, Attribute attribute, NamespacedKey key) {
        AttributeInstance inst = player.getAttribute(attribute);
        // Players without this attribute are left as they are.
        if (inst != null) inst.removeModifier(key);
    }
}
