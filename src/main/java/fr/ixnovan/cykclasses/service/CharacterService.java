/*
 * Drives a player's character build on top of the profile store. continueCreation is a deferred
 * dispatcher that opens the screen for the first step the profile still lacks, and the choice
 * methods write results into the PlayerProfile and reapply stats through plugin.stats().apply.
 * Traits and drawbacks are drawn by weighted random picks, filtered by kind quotas and by conflict
 * lists checked in both directions. Unique traits are shared across the server: their owners are
 * kept in an in-memory map mirrored to uniques.yml, so loadUniques must run before any draw or
 * release writes that file. Kits, skill-tree investment and attribute points are separate entry
 * points that read their limits from YAML configuration and report outcomes through message keys.
 */
package fr.ixnovan.cykclasses.service;

import fr.ixnovan.cykclasses.CykClasses;
import fr.ixnovan.cykclasses.config.Modules;
import fr.ixnovan.cykclasses.content.AttributeDef;
import fr.ixnovan.cykclasses.content.Job;
import fr.ixnovan.cykclasses.content.Kit;
import fr.ixnovan.cykclasses.content.KitItem;
import fr.ixnovan.cykclasses.content.Race;
import fr.ixnovan.cykclasses.content.SkillTree;
import fr.ixnovan.cykclasses.content.Trait;
import fr.ixnovan.cykclasses.content.TreeNode;
import fr.ixnovan.cykclasses.content.Weakness;
import fr.ixnovan.cykclasses.data.PlayerProfile;
import fr.ixnovan.cykclasses.gui.ClassSelectGui;
import fr.ixnovan.cykclasses.gui.JobGui;
import fr.ixnovan.cykclasses.gui.RaceGui;
import fr.ixnovan.cykclasses.gui.TraitsGui;
import fr.ixnovan.cykclasses.gui.WeaknessGui;
import fr.ixnovan.cykclasses.model.RpgClass;
import fr.ixnovan.cykclasses.util.Text;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.logging.Level;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.sound.Sound;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Connects the systems to the player: the creation flow (class -> race ->
 * traits -> weaknesses -> job), kits, the skill tree and attributes.
 */
public final class CharacterService {

    /**
     * Source of profiles, content, modules, messages, configuration and stats for every method
     * here.
     */
    private final CykClasses plugin;

    /** Uniques actuellement détenus (trait id -> propriétaire). */
    private final Map<String, UUID> uniqueOwners = new HashMap<>();
    /**
     * Set only by loadUniques. saveUniques writes to this file, so it must be assigned before any
     * unique trait is granted or released.
     */
    private File uniquesFile;

    public CharacterService(CykClasses plugin) {
        this.plugin = plugin;
    }

    /**
     * Rebuilds the owner map from uniques.yml, which holds one top-level key per trait id with the
     * owner's UUID string as its value. A value that does not parse as a UUID makes
     * UUID.fromString throw IllegalArgumentException, and that trait is left unowned instead of
     * aborting the load.
     */
    public void loadUniques() {
        uniquesFile = new File(plugin.getDataFolder(), "uniques.yml");
        // Clearing first makes a reload replace the previous ownership rather than merge with it.
        uniqueOwners.clear();
        YamlConfiguration y = YamlConfiguration.loadConfiguration(uniquesFile);
        for (String k : y.getKeys(false)) {
            try {
                uniqueOwners.put(k.toLowerCase(Locale.ROOT), UUID.fromString(y.getString(k, "")));
            } catch (IllegalArgumentException ignored) {
            }
        }
    }

    /**
     * Writes the whole map as a fresh document, so released traits disappear from the file. A
     * write failure is only logged, and the in-memory map stays in effect until the next load.
     */
    private void saveUniques() {
        YamlConfiguration y = new YamlConfiguration();
        uniqueOwners.forEach((k, v) -> y.set(k, v.toString()));
        try {
            y.save(uniquesFile);
        } catch (IOException e) {
            plugin.getLogger().log(Level.WARNING, "Sauvegarde impossible de uniques.yml", e);
        }
    }

    /** Propriétaire du trait unique donné, ou {@code null} s'il est libre. */
    public UUID uniqueOwner(String traitId) {
        // Lower-cases the id to match the keys from loadUniques. rollTraits stores u.id(), which
        // ContentRegistry already lower-cases when it loads the traits.
        return uniqueOwners.get(traitId.toLowerCase(Locale.ROOT));
    }

    // ------------------------------------------------------------------
    // Flux de création
    // ------------------------------------------------------------------

    /**
     * Reprend le flux de création à l'étape attendue.
     * Différé de deux ticks.
     */
    public void continueCreation(Player player) {
        // Runs two ticks later on the server scheduler. The player can disconnect during that
        // delay, so the task does nothing when they are offline.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (!player.isOnline()) {
                return;
            }
            PlayerProfile p = plugin.profiles().get(player);
            Modules mod = plugin.modules();
            // Steps are tested in a fixed order (class, race, traits, drawbacks, job), and only
            // the first unmet one opens a screen. Each optional step is skipped silently when its
            // module is off or its content is empty. Example: races module off and traits not
            // rolled opens the traits screen directly.
            if (!p.hasClass()) {
                new ClassSelectGui(plugin, player).open();
            } else if (mod.races() && p.getRaceId() == null && !plugin.content().races().isEmpty()) {
                new RaceGui(plugin, player).open();
            } else if (mod.traits() && !p.isTraitsRolled() && !plugin.content().traits().isEmpty()) {
                // Traits are drawn before TraitsGui opens, so the screen shows a set that is
                // already rolled. rollTraits sets the rolled flag, which stops this branch from
                // firing again.
                rollTraits(player, p, false);
                new TraitsGui(plugin, player).open();
            } else if (mod.weaknesses() && !p.isWeaknessesRolled() && hasWeaknessStep(player, p)) {
                rollWeaknesses(player, p, false);
                new WeaknessGui(plugin, player).open();
            } else if (mod.jobs() && p.getJobId() == null && !p.isJobPromptDone()
                    && !plugin.content().jobs().isEmpty()) {
                new JobGui(plugin, player).open();
            }
            // Sinon : création terminée.
        }, 2L);
    }

    // ------------------------------------------------------------------
    // Races
    // ------------------------------------------------------------------

    /** Locks in the race (changeable depending on the configuration). */
    public boolean chooseRace(Player player, Race race) {
        PlayerProfile p = plugin.profiles().get(player);
        // A change is refused only when a race is already set and character.race-can-change is
        // false, which is the default. A first pick always passes.
        if (p.getRaceId() != null && !plugin.getConfig().getBoolean("character.race-can-change", false)) {
            plugin.messages().send(player, "race.already");
            return false;
        }
        p.setRaceId(race.id());
        // Stats are reapplied right after the race id changes, before the confirmation and penalty
        // messages are sent.
        plugin.stats().apply(player);
        plugin.messages().send(player, "race.chosen", Text.ph("race", race.name()));
        // A race can define a penalty for the current class and subclass pair. null means there is
        // none, so the extra message is sent only when a penalty exists.
        var pen = race.penaltyFor(p.getClassId(), p.getSubclassId());
        if (pen != null) {
            plugin.messages().send(player, "race.penalty", Text.ph("description", pen.description()));
        }
        player.playSound(Sound.sound(Key.key("block.enchantment_table.use"), Sound.Source.PLAYER, 1f, 1.2f));
        // Picking a race moves the player straight on to the next creation step.
        continueCreation(player);
        return true;
    }

    // ------------------------------------------------------------------
    // Roll de traits (avec relances)
    // ------------------------------------------------------------------

    public int maxRerolls() {
        // Rerolls allowed per player, read from roll.rerolls in the traits config, with a default
        // of 3.
        return plugin.content().traitsConfig().getInt("roll.rerolls", 3);
    }

    /** Number of rerolls still available. */
    public int rerollsLeft(PlayerProfile p) {
        // Clamped at zero, so lowering the config below the used count gives 0 rather than a
        // negative number. Example: max 3, used 5 gives 0.
        return Math.max(0, maxRerolls() - p.getRerollsUsed());
    }

    /**
     * Relance les traits d'un joueur (joker). Décompte d'une relance.
     */
    public void rerollTraits(Player player) {
        PlayerProfile p = plugin.profiles().get(player);
        if (rerollsLeft(p) <= 0) {
            plugin.messages().send(player, "traits.no-reroll");
            return;
        }
        // The counter is raised before the draw, so the announce message inside rollTraits reports
        // the remainder after this use.
        p.setRerollsUsed(p.getRerollsUsed() + 1);
        rollTraits(player, p, true);
        player.playSound(Sound.sound(Key.key("block.amethyst_block.resonate"), Sound.Source.PLAYER, 1f, 1.3f));
    }

    /**
     * Tire (ou retire) les traits d'un profil selon la configuration
     * ({@code traits.yml}) : respecte les pondérations, les positifs
     * minimums, la limite de malus et les incompatibilités. Applique les
     * effets dans la foulée.
     */
    public void rollTraits(Player player, PlayerProfile p, boolean announce) {
        // Les uniques détenus par ce joueur sont libérés avant le nouveau tirage.
        releaseUniques(p);

        // count is clamped to at least zero. max-negative and min-positive are used as read.
        YamlConfiguration cfg = plugin.content().traitsConfig();
        int count = Math.max(0, cfg.getInt("roll.count", 3));
        int maxNegative = cfg.getInt("roll.max-negative", 1);
        int minPositive = cfg.getInt("roll.min-positive", 1);
        double uniqueChance = cfg.getDouble("roll.unique-chance", 0.01);
        ThreadLocalRandom r = ThreadLocalRandom.current();

        // Regular traits form the weighted pool. Unique traits enter only the separate rare draw,
        // and only while nobody owns them; this player's own uniques were released just above, so
        // they are eligible again.
        List<Trait> pool = new ArrayList<>();
        List<Trait> uniques = new ArrayList<>();
        for (Trait t : plugin.content().traits()) {
            if (t.unique()) {
                if (uniqueOwner(t.id()) == null) {
                    uniques.add(t); // disponible
                }
            } else {
                pool.add(t);
            }
        }

        List<Trait> picked = new ArrayList<>();
        int negatives = 0;
        // The candidate list is rebuilt on each iteration because every filter depends on what has
        // been picked so far.
        for (int i = 0; i < count; i++) {
            List<Trait> candidates = new ArrayList<>();
            for (Trait t : pool) {
                // A trait already drawn, or in conflict with any drawn trait in either direction,
                // is excluded.
                if (picked.contains(t) || conflicts(t, picked)) {
                    continue;
                }
                // Negative traits stop being eligible once maxNegative of them have been drawn.
                if (t.kind() == Trait.Kind.NEGATIVE && negatives >= maxNegative) {
                    continue;
                }
                // Garantie de positifs : le nombre de positifs restant à obtenir
                // (slots restants) doit pouvoir atteindre le minimum.
                int positives = (int) picked.stream().filter(x -> x.kind() == Trait.Kind.POSITIVE).count();
                // remaining includes the current slot. When positives plus remaining is at most
                // minPositive, every slot left must go to a positive trait, so non-positive traits
                // are skipped. Example: count 3, minPositive 1, no positive after two picks; at i
                // = 2, 0 + 1 <= 1 holds, so only positives are candidates.
                int remaining = count - i;
                boolean isPositive = t.kind() == Trait.Kind.POSITIVE;
                if (!isPositive && positives + remaining <= minPositive) {
                    continue; // réserve ce slot pour un positif
                }
                candidates.add(t);
            }
            // weighted returns null when no candidate has a positive weight, which ends the draw
            // early. The profile can then hold fewer than count traits.
            Trait t = weighted(candidates, r);
            if (t == null) {
                break;
            }
            picked.add(t);
            if (t.kind() == Trait.Kind.NEGATIVE) {
                negatives++;
            }
        }

        // Tirage rare d'un unique disponible.
        if (!uniques.isEmpty() && r.nextDouble() < uniqueChance) {
            // A unique is added on top of the regular count. It must not conflict with any drawn
            // trait, and it is chosen uniformly among those left, ignoring weights.
            List<Trait> ok = uniques.stream().filter(u -> !conflicts(u, picked)).toList();
            if (!ok.isEmpty()) {
                Trait u = ok.get(r.nextInt(ok.size()));
                picked.add(u);
                // Ownership is stored under the trait id and persisted at once. The whole server
                // is then told through a broadcast.
                uniqueOwners.put(u.id(), p.getUuid());
                saveUniques();
                Bukkit.getServer().sendMessage(plugin.messages().get("traits.unique-broadcast",
                        Text.ph("player", player.getName()), Text.ph("trait", u.name())));
            }
        }

        // Only ids are stored on the profile. The rolled flag set here is what continueCreation
        // checks.
        List<String> ids = new ArrayList<>();
        picked.forEach(t -> ids.add(t.id()));
        p.setTraits(ids);
        p.setTraitsRolled(true);
        plugin.stats().apply(player);
        if (announce) {
            plugin.messages().send(player, "traits.rerolled", Text.ph("left", rerollsLeft(p)));
        }
    }

    /** True si {@code t} entre en conflit avec un des traits déjà tirés. */
    private static boolean conflicts(Trait t, List<Trait> picked) {
        // Both directions are checked, so a conflict declared on only one of the two traits still
        // counts.
        for (Trait o : picked) {
            if (t.conflicts().contains(o.id()) || o.conflicts().contains(t.id())) {
                return true;
            }
        }
        return false;
    }

    /** Tirage pondéré parmi une liste de traits. */
    private static Trait weighted(List<Trait> list, ThreadLocalRandom r) {
        // Negative weights count as zero, so such traits are never chosen. Example: weights 2, 0,
        // 3 give a total of 5; with x = 3.5, x becomes 1.5 after the first, stays 1.5 after the
        // second and reaches -1.5 after the third, so the third is returned.
        double total = list.stream().mapToDouble(t -> Math.max(0, t.weight())).sum();
        // An empty list, or a list whose weights are all zero or negative, yields null.
        if (total <= 0) {
            return null;
        }
        double x = r.nextDouble(total);
        for (Trait t : list) {
            x -= Math.max(0, t.weight());
            if (x < 0) {
                return t;
            }
        }
        // Reached only if floating-point rounding keeps x from dropping below zero. The list
        // cannot be empty here, because that case returned earlier.
        return list.getLast();
    }

    /** Libère les uniques détenus par ce profil. */
    private void releaseUniques(PlayerProfile p) {
        // Removes every entry owned by this profile's UUID. The file is rewritten only when
        // something was actually removed.
        boolean changed = uniqueOwners.entrySet()
                .removeIf(e -> e.getValue().equals(p.getUuid()));
        if (changed) {
            saveUniques();
        }
    }

    /** Vide les traits d'un joueur (relance complète). Libère ses uniques. */
    public void resetTraits(Player player) {
        // Unlike a reroll, this clears the rolled and confirmed flags and resets the reroll
        // counter, so the next continueCreation draws a fresh set.
        PlayerProfile p = plugin.profiles().get(player);
        releaseUniques(p);
        p.setTraits(List.of());
        p.setTraitsRolled(false);
        p.setTraitsConfirmed(false);
        p.setRerollsUsed(0);
        plugin.stats().apply(player);
    }

    // ------------------------------------------------------------------
    // Faiblesses
    // ------------------------------------------------------------------

    private YamlConfiguration weaknessesConfig() {
        return plugin.content().weaknessesConfig();
    }

    /**
     * roll.enabled defaults to true when the key is absent.
     */
    public boolean weaknessRollEnabled() {
        // Null-guarded here, but hasWeaknessStep and weaknessRerollsLeft call weaknessesConfig() without a
        // check.
        return weaknessesConfig() != null && weaknessesConfig().getBoolean("roll.enabled", true);
    }

    /** L'étape de tirage mérite-t-elle d'être proposée ? */
    private boolean hasWeaknessStep(Player player, PlayerProfile p) {
        // With roll.show-step false, the draw happens here silently and false is returned, so no
        // screen opens and the rolled flag is already set.
        if (!weaknessesConfig().getBoolean("roll.show-step", true)) {
            // Pas d'étape visible : on tire directement et on passe.
            rollWeaknesses(player, p, false);
            return false;
        }
        // && binds tighter than ||. The step is shown when the random draw can produce something
        // (enabled, max above 0, catalogue not empty), or whenever imposed entries apply, whatever
        // the draw settings are.
        return weaknessRollEnabled() && weaknessesConfig().getInt("roll.max", 2) > 0
                && !plugin.content().weaknesses().isEmpty()
                || !predefinedOf(p).isEmpty();
    }

    /**
     * Faiblesses imposées applicables à ce personnage (listes d'exclusion
     * respectées) — elles s'ajoutent toujours au tirage.
     */
    public List<Weakness> predefinedOf(PlayerProfile p) {
        // With the module off, imposed entries vanish along with it.
        if (!plugin.modules().weaknesses()) {
            return List.of();
        }
        // When races are disabled, the race id is ignored both for the lookup and for race
        // exclusions.
        String race = plugin.modules().races() ? p.getRaceId() : null;
        List<Weakness> out = new ArrayList<>();
        for (Weakness w : plugin.content().predefinedWeaknesses(race, p.getClassId(), p.getSubclassId())) {
            // An entry is dropped if its race exclusions name the race, or if its class exclusions
            // name either the class or the subclass. Subclass ids share the class exclusion list.
            boolean excluded = (race != null && w.excludeRaces().contains(race))
                    || w.excludeClasses().contains(p.getClassId())
                    || (p.getSubclassId() != null && w.excludeClasses().contains(p.getSubclassId()));
            if (!excluded) {
                out.add(w);
            }
        }
        return out;
    }

    /** Faiblesses résolues issues du tirage. */
    public List<Weakness> rolledOf(PlayerProfile p) {
        // Stored ids that no longer resolve to content are skipped silently.
        List<Weakness> out = new ArrayList<>();
        for (String id : p.getWeaknesses()) {
            Weakness w = plugin.content().weakness(id);
            if (w != null) {
                out.add(w);
            }
        }
        return out;
    }

    /** Toutes les faiblesses actives d'un personnage (imposées + tirées). */
    public List<Weakness> weaknessesOf(PlayerProfile p) {
        // Imposed entries come first. Rolled ones are appended only when not already present (by
        // equals), so an entry found in both sources appears once.
        List<Weakness> out = new ArrayList<>(predefinedOf(p));
        for (Weakness w : rolledOf(p)) {
            if (!out.contains(w)) {
                out.add(w);
            }
        }
        return out;
    }

    /** Noms (sans couleurs) de toutes les faiblesses actives du personnage. */
    public List<String> allWeaknessLabels(PlayerProfile p) {
        return weaknessesOf(p).stream().map(w -> Text.plain(w.name())).toList();
    }

    /** Relances de faiblesses encore disponibles. */
    public int weaknessRerollsLeft(PlayerProfile p) {
        // Same clamping as rerollsLeft, but roll.rerolls defaults to 1 in this config.
        return Math.max(0, weaknessesConfig().getInt("roll.rerolls", 1) - p.getWeaknessRerollsUsed());
    }

    /** Relance les faiblesses tirées (joker), si des relances restent. */
    public void rerollWeaknesses(Player player) {
        PlayerProfile p = plugin.profiles().get(player);
        if (weaknessRerollsLeft(p) <= 0) {
            plugin.messages().send(player, "weaknesses.no-reroll");
            return;
        }
        // As with traits, the counter is raised before the draw so the announced remainder already
        // counts this use.
        p.setWeaknessRerollsUsed(p.getWeaknessRerollsUsed() + 1);
        rollWeaknesses(player, p, true);
        player.playSound(Sound.sound(Key.key("entity.wither.ambient"), Sound.Source.PLAYER, 0.4f, 1.6f));
    }

    /**
     * Tire les faiblesses résolues d'un profil selon {@code weaknesses.yml} :
     * filtre par race/classe (pondération nulle = exclu), quota min-max,
     * pondération et incompatibilités.
     */
    public void rollWeaknesses(Player player, PlayerProfile p, boolean announce) {
        // ids stays empty when the draw is disabled, so the profile still gets an empty rolled
        // list and the rolled flag.
        List<String> ids = new ArrayList<>();
        if (weaknessRollEnabled()) {
            // min is clamped to zero and max is raised to at least min, then the count is uniform
            // in [min, max]. Example: min 1, max 2 makes nextInt(2) return 0 or 1, giving 1 or 2
            // draws.
            int min = Math.max(0, weaknessesConfig().getInt("roll.min", 1));
            int max = Math.max(min, weaknessesConfig().getInt("roll.max", 2));
            ThreadLocalRandom r = ThreadLocalRandom.current();
            int count = min + (max > min ? r.nextInt(max - min + 1) : 0);

            String race = plugin.modules().races() ? p.getRaceId() : null;
            // Imposed entries are kept out of the draw, and their conflict lists block candidates
            // too, so the random part never duplicates or contradicts them.
            List<Weakness> imposed = predefinedOf(p);
            List<Weakness> picked = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                List<Weakness> candidates = new ArrayList<>();
                List<Double> weights = new ArrayList<>();
                double total = 0;
                for (Weakness w : plugin.content().weaknesses()) {
                    if (picked.contains(w) || imposed.contains(w)
                            || weaknessConflicts(w, picked) || weaknessConflicts(w, imposed)) {
                        continue;
                    }
                    // The weight depends on race, class and subclass. Zero or below means the
                    // entry is not allowed for this character.
                    double weight = w.weightFor(race, p.getClassId(), p.getSubclassId());
                    if (weight <= 0) {
                        continue;
                    }
                    candidates.add(w);
                    weights.add(weight);
                    total += weight;
                }
                // Stops early when nothing is eligible, so fewer than count entries may be drawn.
                if (candidates.isEmpty()) {
                    break;
                }
                // Same cumulative walk as weighted. chosen starts at the last candidate as the
                // fallback for rounding.
                double x = r.nextDouble(total);
                Weakness chosen = candidates.getLast();
                for (int j = 0; j < candidates.size(); j++) {
                    x -= weights.get(j);
                    if (x < 0) {
                        chosen = candidates.get(j);
                        break;
                    }
                }
                picked.add(chosen);
            }
            picked.forEach(w -> ids.add(w.id()));
        }
        // Only rolled ids are stored. Imposed ones are recomputed by predefinedOf on every query.
        p.setWeaknesses(ids);
        p.setWeaknessesRolled(true);
        // player may be null. The profile is then updated without reapplying stats or sending
        // messages.
        if (player != null) {
            plugin.stats().apply(player);
            if (announce) {
                plugin.messages().send(player, "weaknesses.rerolled",
                        Text.ph("left", weaknessRerollsLeft(p)));
            }
        }
    }

    /**
     * Symmetric conflict test, the same as conflicts but applied to drawback lists.
     */
    private static boolean weaknessConflicts(Weakness w, List<Weakness> others) {
        for (Weakness o : others) {
            if (w.conflicts().contains(o.id()) || o.conflicts().contains(w.id())) {
                return true;
            }
        }
        return false;
    }

    /** Vide les faiblesses tirées d'un joueur. */
    public void resetWeaknesses(Player player) {
        // Clears only the rolled entries, flags and counter. Imposed entries stay active because
        // they are derived each time, not stored.
        PlayerProfile p = plugin.profiles().get(player);
        p.setWeaknesses(List.of());
        p.setWeaknessesRolled(false);
        p.setWeaknessesConfirmed(false);
        p.setWeaknessRerollsUsed(0);
        plugin.stats().apply(player);
    }

    /**
     * Ajoute ou retire une faiblesse tirée pour un joueur.
     * Marque le tirage comme fait.
     */
    public boolean setWeakness(Player player, String id, boolean add) {
        PlayerProfile p = plugin.profiles().get(player);
        // An unknown id returns false and leaves the profile untouched.
        Weakness w = plugin.content().weakness(id);
        if (w == null) {
            return false;
        }
        List<String> ids = new ArrayList<>(p.getWeaknesses());
        // Adding an id already present changes nothing. Removing an absent id also changes
        // nothing, but still marks the draw done and reapplies stats.
        if (add && !ids.contains(w.id())) {
            ids.add(w.id());
        } else if (!add) {
            ids.remove(w.id());
        }
        p.setWeaknesses(ids);
        // Marking the draw as done keeps continueCreation from rolling over this manual edit.
        p.setWeaknessesRolled(true);
        plugin.stats().apply(player);
        return true;
    }

    // ------------------------------------------------------------------
    // Métiers
    // ------------------------------------------------------------------

    /** Locks in the job (once, then subject to cooldown depending on the configuration). */
    public boolean chooseJob(Player player, Job job) {
        PlayerProfile p = plugin.profiles().get(player);
        YamlConfiguration cfg = plugin.content().jobsConfig();

        // These checks apply only when a job is already set. Picking the same job returns false
        // silently; otherwise a change must be allowed and the cooldown must have run out. A first
        // pick skips all of them.
        if (p.getJobId() != null) {
            if (p.getJobId().equals(job.id())) {
                return false;
            }
            if (!cfg.getBoolean("allow-change", true)) {
                plugin.messages().send(player, "job.no-change");
                return false;
            }
            // Cooldown hours converted to milliseconds. Example: the default 24 gives 86,400,000
            // ms.
            long cd = cfg.getLong("change-cooldown-hours", 24) * 3_600_000L;
            long left = p.getJobChangedAt() + cd - System.currentTimeMillis();
            if (left > 0) {
                // Remaining time is rounded up to whole hours: 1 ms left shows 1 h, 3,600,000 ms
                // shows 1 h, and 3,600,001 ms shows 2 h.
                plugin.messages().send(player, "job.cooldown", Text.ph("time", ((left + 3_599_999) / 3_600_000) + " h"));
                return false;
            }
        }
        p.setJobId(job.id());
        // Setting the job also marks the prompt done, so continueCreation stops offering the job
        // step.
        p.setJobPromptDone(true);
        plugin.stats().apply(player);
        plugin.messages().send(player, "job.chosen", Text.ph("job", job.name()));
        player.playSound(Sound.sound(Key.key("entity.villager.work_toolsmith"), Sound.Source.PLAYER, 1f, 1f));
        return true;
    }

    // ------------------------------------------------------------------
    // Kit de départ
    // ------------------------------------------------------------------

    /**
     * Donne le kit d'une classe (rien si module désactivé ou kit déjà
     * reçu avec la config {@code give-once}). Les objets sont résolus via le
     * {@code ItemFactory}.
     */
    public void giveKit(Player player, String classId) {
        if (!plugin.modules().kits()) {
            return;
        }
        // When the class has no kit, nothing is given and nothing is recorded.
        Kit kit = plugin.content().kit(classId);
        if (kit == null) {
            return;
        }
        PlayerProfile p = plugin.profiles().get(player);
        // give-once defaults to true. With it off, the kit is given again on every call.
        boolean once = plugin.content().kitsConfig().getBoolean("give-once", true);
        if (once && p.hasReceivedKit(classId)) {
            return;
        }

        PlayerInventory inv = player.getInventory();
        for (KitItem ki : kit.items()) {
            // An item the factory cannot resolve is logged and skipped, and the rest of the kit is
            // still handed out.
            ItemStack item = build(ki, player);
            if (item == null) {
                plugin.getLogger().warning("Kit " + classId + " : objet introuvable « " + ki.item() + " »");
                continue;
            }
            place(player, inv, item, ki.slot());
        }

        // Each command runs as the console, with both %player% and <player> replaced by the
        // player's name.
        for (String cmd : kit.commands()) {
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(),
                    cmd.replace("%player%", player.getName()).replace("<player>", player.getName()));
        }

        // The class is recorded as received even when give-once is off.
        p.addReceivedKit(classId);
        plugin.messages().send(player, "kit-received");
    }

    /**
     * Construit un objet du kit. Un objet custom (namespace autre que
     * {@code minecraft:}) sans nom/lore/enchantements/drapeaux définis dans le
     * kit est renvoyé tel quel. {@code null} si l'objet réf. est introuvable.
     */
    private ItemStack build(KitItem ki, Player player) {
        ItemStack item = plugin.itemFactory().create(ki.item(), ki.amount(), player);
        if (item == null) {
            return null;
        }
        // An id counts as custom when it has a namespace other than minecraft:, compared
        // case-insensitively. A bare id with no colon counts as vanilla.
        boolean custom = ki.item().contains(":") && !ki.item().toLowerCase(Locale.ROOT).startsWith("minecraft:");
        // A custom item with none of the kit overrides set keeps the factory's meta untouched.
        if (custom && ki.name() == null && ki.lore().isEmpty() && ki.enchants().isEmpty()
                && !ki.unbreakable() && ki.itemModel() == null) {
            return item; // on ne touche pas à un objet custom non personnalisé
        }
        ItemMeta meta = item.getItemMeta();
        // Without meta nothing can be applied, so the item is returned as built.
        if (meta == null) {
            return item;
        }
        if (ki.name() != null) {
            meta.displayName(Text.item(ki.name()));
        }
        if (!ki.lore().isEmpty()) {
            meta.lore(Text.itemLore(ki.lore()));
        }
        // Enchantment keys are resolved in the minecraft namespace, and unknown keys are skipped.
        // The true flag lets levels exceed the vanilla maximum.
        ki.enchants().forEach((k, lvl) -> {
            Enchantment e = Registry.ENCHANTMENT.get(NamespacedKey.minecraft(k));
            if (e != null) {
                meta.addEnchant(e, lvl, true);
            }
        });
        if (ki.unbreakable()) {
            meta.setUnbreakable(true);
        }
        if (ki.itemModel() != null) {
            // An item model string that is not a valid namespaced key is ignored.
            NamespacedKey model = NamespacedKey.fromString(ki.itemModel());
            if (model != null) {
                meta.setItemModel(model);
            }
        }
        // getItemMeta returns a copy, so the edited meta must be written back for the changes to
        // appear on the item.
        item.setItemMeta(meta);
        return item;
    }

    /** Place l'objet dans son slot indiqué, sinon dans l'inventaire libre. */
    private void place(Player player, PlayerInventory inv, ItemStack item, String slot) {
        // Slot names are matched case-sensitively. Armour and off-hand names map to equipment
        // slots, and anything else is tried as an inventory index.
        if (slot != null) {
            EquipmentSlot eq = switch (slot) {
                case "HEAD", "HELMET" -> EquipmentSlot.HEAD;
                case "CHEST", "CHESTPLATE" -> EquipmentSlot.CHEST;
                case "LEGS", "LEGGINGS" -> EquipmentSlot.LEGS;
                case "FEET", "BOOTS" -> EquipmentSlot.FEET;
                case "OFFHAND", "OFF_HAND" -> EquipmentSlot.OFF_HAND;
                default -> null; // "MAIN_HAND" / inconnu tombe dans l'inventaire
            };
            if (eq == null) {
                try {
                    int index = Integer.parseInt(slot);
                    // Indices 0 to 35 are accepted. An out-of-range number, a non-number or an
                    // occupied slot falls through to addItem.
                    if (index >= 0 && index < 36) {
                        ItemStack current = inv.getItem(index);
                        if (current == null || current.getType().isAir()) {
                            inv.setItem(index, item);
                            return;
                        }
                    }
                } catch (NumberFormatException ignored) {
                }
            } else {
                ItemStack current = inv.getItem(eq);
                // An occupied equipment slot is never overwritten; the item goes into free
                // inventory space instead.
                if (current == null || current.getType().isAir()) {
                    inv.setItem(eq, item);
                    return;
                }
            }
        }
        // addItem returns the stacks that did not fit, and each one is dropped at the player's
        // location so nothing is lost.
        inv.addItem(item).values().forEach(rest -> player.getWorld().dropItemNaturally(player.getLocation(), rest));
    }

    // ------------------------------------------------------------------
    // Arbre de compétences
    // ------------------------------------------------------------------

    /** Raison pour laquelle un nœud ne peut pas être investi, ou {@code null} si OK. */
    public String cannotInvest(PlayerProfile p, SkillTree tree, TreeNode node) {
        // Ranks are keyed as classId:nodeId, so the same node id in different class trees keeps
        // separate ranks. Checks run in this order and the first failure wins: max rank, level,
        // subclass, prerequisites, points.
        int rank = p.getNodeRank(tree.classId() + ":" + node.id());
        if (rank >= node.maxRank()) {
            return plugin.messages().raw("tree.maxed");
        }
        if (p.getLevel() < node.requiredLevel()) {
            return plugin.messages().raw("tree.need-level")
                    .replace("<level>", String.valueOf(node.requiredLevel()));
        }
        // The subclass is shown by its unformatted name, or by its raw id when no class is
        // registered under it.
        if (node.requiredSubclass() != null && !node.requiredSubclass().equals(p.getSubclassId())) {
            RpgClass sub = plugin.classes().get(node.requiredSubclass());
            return plugin.messages().raw("tree.need-subclass")
                    .replace("<subclass>", sub == null ? node.requiredSubclass() : Text.plain(sub.name));
        }
        // Every listed prerequisite needs a rank of at least 1 in the same tree. The first missing
        // one is named, by node name if the tree has it, otherwise by id.
        for (String req : node.requires()) {
            if (p.getNodeRank(tree.classId() + ":" + req) <= 0) {
                TreeNode r = tree.nodes().get(req);
                return plugin.messages().raw("tree.need-node")
                        .replace("<node>", r == null ? req : Text.plain(r.name()));
            }
        }
        // The node cost is compared with the available points reported by the stats service.
        if (plugin.stats().availableSkillPoints(p) < node.cost()) {
            return plugin.messages().raw("tree.no-points");
        }
        return null;
    }

    /** Tente d'investir un point dans un nœud. */
    public boolean invest(Player player, SkillTree tree, TreeNode node) {
        PlayerProfile p = plugin.profiles().get(player);
        String reason = cannotInvest(p, tree, node);
        if (reason != null) {
            // The reason from cannotInvest is already resolved message text, so it is only
            // prefixed and shown in red.
            player.sendMessage(Text.mm(plugin.messages().raw("prefix") + "<red>" + reason));
            player.playSound(Sound.sound(Key.key("block.note_block.bass"), Sound.Source.PLAYER, 0.6f, 0.6f));
            return false;
        }
        // Each call raises the rank by exactly one. cannotInvest has already ensured the rank is
        // below maxRank.
        String key = tree.classId() + ":" + node.id();
        p.setNodeRank(key, p.getNodeRank(key) + 1);
        plugin.stats().apply(player);
        player.playSound(Sound.sound(Key.key("entity.player.levelup"), Sound.Source.PLAYER, 0.6f, 1.8f));
        return true;
    }

    /**
     * Réinitialise l'arbre. Respecte le cooldown sauf si {@code admin}.
     */
    public boolean resetTree(Player player, boolean admin) {
        PlayerProfile p = plugin.profiles().get(player);
        if (!admin) {
            // Same cooldown formula and rounding as chooseJob, with a default of 24 hours. Admin
            // resets skip the check but still stamp the time below, which restarts the player's
            // cooldown.
            long cd = plugin.getConfig().getLong("progression.tree-reset-cooldown-hours", 24) * 3_600_000L;
            long left = p.getLastTreeReset() + cd - System.currentTimeMillis();
            if (left > 0) {
                plugin.messages().send(player, "reset-cooldown",
                        Text.ph("time", ((left + 3_599_999) / 3_600_000) + " h"));
                return false;
            }
        }
        p.clearTree();
        p.setLastTreeReset(System.currentTimeMillis());
        plugin.stats().apply(player);
        plugin.messages().send(player, "tree.reset");
        return true;
    }

    // ------------------------------------------------------------------
    // Attributs
    // ------------------------------------------------------------------

    /** Moves points from the available pool into an attribute (capped by max). */
    public boolean addAttribute(Player player, AttributeDef attr, int amount) {
        PlayerProfile p = plugin.profiles().get(player);
        int current = p.getAttribute(attr.id());
        // add is the smallest of the request, the room left under max, and the free points.
        // Example: max 10, current 8, 5 free points and amount 5 give add 2. A zero or negative
        // amount gives add <= 0 and is refused.
        int add = Math.min(amount, Math.min(attr.max() - current, plugin.stats().availableAttributePoints(p)));
        if (add <= 0) {
            // The message is "maxed" when the attribute is at its cap and "no points" otherwise,
            // even when the cause was a non-positive amount.
            plugin.messages().send(player, current >= attr.max() ? "attributes.maxed" : "attributes.no-points");
            player.playSound(Sound.sound(Key.key("block.note_block.bass"), Sound.Source.PLAYER, 0.6f, 0.6f));
            return false;
        }
        p.setAttribute(attr.id(), current + add);
        plugin.stats().apply(player);
        player.playSound(Sound.sound(Key.key("entity.experience_orb.pickup"), Sound.Source.PLAYER, 0.8f, 1.2f));
        return true;
    }

    /** Réinitialise les attributs. Respecte le cooldown sauf si {@code admin}. */
    public boolean resetAttributes(Player player, boolean admin) {
        PlayerProfile p = plugin.profiles().get(player);
        if (!admin) {
            // Same rules as resetTree, using progression.attribute-reset-cooldown-hours with a
            // default of 24. Admin resets also restamp the time.
            long cd = plugin.getConfig().getLong("progression.attribute-reset-cooldown-hours", 24) * 3_600_000L;
            long left = p.getLastAttributeReset() + cd - System.currentTimeMillis();
            if (left > 0) {
                plugin.messages().send(player, "reset-cooldown",
                        Text.ph("time", ((left + 3_599_999) / 3_600_000) + " h"));
                return false;
            }
        }
        p.clearAttributes();
        p.setLastAttributeReset(System.currentTimeMillis());
        plugin.stats().apply(player);
        plugin.messages().send(player, "attributes.reset");
        return true;
    }
}
