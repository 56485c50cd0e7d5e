/*
 * Reads the RPG content files (races, traits, jobs with their restrictions, skill trees,
 * attributes, kits, item rules, weaknesses) from the plugin data folder into in-memory collections
 * keyed by lowercased id. Lookups lowercase the requested id the same way, so matching ignores
 * case. load() empties every collection and then reads the files in a fixed order. Races come
 * before weaknesses because race loading fills the race-weakness map, and weakness loading later
 * filters that map against the known definitions. Several parsed YAML files are kept for callers
 * that read raw sections, and predefinedWeaknesses merges race, class, subclass and
 * class-definition weakness ids into one ordered list.
 */
package fr.ixnovan.cykclasses.content;

import fr.ixnovan.cykclasses.CykClasses;
import fr.ixnovan.cykclasses.model.Flaw;
import fr.ixnovan.cykclasses.model.RpgClass;
import fr.ixnovan.cykclasses.model.StatModifier;
import fr.ixnovan.cykclasses.util.ItemBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Réservoir central de toutes les définitions RPG. Tout est rechargeable à chaud.
 */
public final class ContentRegistry {

    /**
     * Supplies the data folder, the logger, the bundled default files and the loaded class
     * definitions used by predefinedWeaknesses.
     */
    private final CykClasses plugin;

    /**
     * Insertion-ordered maps, so races() and the other collection getters return entries in the
     * order their keys appear in the YAML files, and keys are always lowercased ids.
     */
    private final Map<String, Race> races = new LinkedHashMap<>();
    private final Map<String, Trait> traits = new LinkedHashMap<>();
    private final Map<String, Job> jobs = new LinkedHashMap<>();
    /**
     * Kept as a list in file order because restrictions have no id of their own.
     */
    private final List<JobRule> jobRules = new ArrayList<>();
    private final Map<String, SkillTree> trees = new LinkedHashMap<>();
    private final Map<String, AttributeDef> attributes = new LinkedHashMap<>();
    private final Map<String, Kit> kits = new LinkedHashMap<>();
    private final List<ItemRule> itemRules = new ArrayList<>();
    /**
     * Known weakness definitions, which also serve as the reference set used to filter the
     * imposed-weakness maps below.
     */
    private final Map<String, Weakness> weaknesses = new LinkedHashMap<>();
    /** Faiblesses imposées par race (races.yml → weaknesses, weaknesses.yml → predefined.races). */
    private final Map<String, List<String>> raceWeaknesses = new HashMap<>();
    /** Faiblesses imposées par classe / sous-classe (weaknesses.yml → predefined.classes). */
    private final Map<String, List<String>> classWeaknesses = new HashMap<>();
    /**
     * Kept after loading so callers can read sections of weaknesses.yml that this class does not
     * model, such as roll settings.
     */
    private YamlConfiguration weaknessesConfig;
    /**
     * Unknown weakness ids that predefinedWeaknesses has already logged, so each one is warned
     * about only once between two loads of weaknesses.yml.
     */
    private final Set<String> warnedClassWeaknesses = new HashSet<>();

    /**
     * Raw configurations from the last load, exposed through the accessors at the end of the class
     * and null until load() has run once.
     */
    private YamlConfiguration traitsConfig;
    private YamlConfiguration jobsConfig;
    private YamlConfiguration treeConfig;
    private YamlConfiguration attributesConfig;
    private YamlConfiguration kitsConfig;

    public ContentRegistry(CykClasses plugin) {
        this.plugin = plugin;
    }

    /**
     * Copies the bundled default only when the file is missing, so a server's edited file is never
     * overwritten, and then parses whatever is on disk.
     */
    private YamlConfiguration yaml(String name) {
        File file = new File(plugin.getDataFolder(), name);
        if (!file.exists()) plugin.saveResource(name, false);
        return YamlConfiguration.loadConfiguration(file);
    }

    /** Charge (ou recharge) tous les fichiers de contenu. */
    public void load() {
        // Clearing the existing maps instead of replacing them means any collection view handed
        // out earlier by races(), traits() and the like shows the reloaded content.
        races.clear();
        traits.clear();
        jobs.clear();
        jobRules.clear();
        trees.clear();
        attributes.clear();
        kits.clear();
        itemRules.clear();
        weaknesses.clear();
        // Must be emptied before loadRaces, which appends race-imposed ids to this map; otherwise
        // a reload would duplicate them.
        raceWeaknesses.clear();
        classWeaknesses.clear();

        // Races are read first so their imposed weaknesses are already in raceWeaknesses when
        // loadWeaknesses checks them against the definitions.
        loadRaces(yaml("races.yml"));
        traitsConfig = yaml("traits.yml");
        loadTraits(traitsConfig);
        jobsConfig = yaml("jobs.yml");
        // Migration : un jobs.yml sans « leveling » ou sans le métier « joaillier » est remplacé par
        // celui par défaut ; l'ancien fichier est renommé et conservé.
        if (!jobsConfig.contains("leveling") || !jobsConfig.contains("jobs.joaillier")) {
            // If the rename fails, the outdated file stays in place and is loaded as it is,
            // without any warning.
            File old = new File(plugin.getDataFolder(), "jobs.yml");
            // The millisecond timestamp gives each backup a distinct name, so an earlier backup is
            // never overwritten by a later migration.
            File backup = new File(plugin.getDataFolder(), "jobs-ancien-" + System.currentTimeMillis() + ".yml");
            if (old.renameTo(backup)) {
                plugin.getLogger().warning("jobs.yml mis à jour (niveaux de métier). L'ancien fichier est conservé : "
                        + backup.getName());
                // The old file has just been moved away, so yaml() finds it missing and writes the
                // bundled default before parsing it.
                jobsConfig = yaml("jobs.yml");
            }
        }
        loadJobs(jobsConfig);
        treeConfig = yaml("skilltree.yml");
        loadTrees(treeConfig);
        attributesConfig = yaml("attributes.yml");
        loadAttributes(attributesConfig);
        kitsConfig = yaml("kits.yml");
        loadKits(kitsConfig);
        loadItemRules(yaml("items.yml"));
        weaknessesConfig = yaml("weaknesses.yml");
        loadWeaknesses(weaknessesConfig);
        // A single summary line lets an admin see at a glance which section came out empty after a
        // reload.
        plugin.getLogger().info(races.size() + " races, " + traits.size() + " traits, "
                + weaknesses.size() + " faiblesses, " + jobs.size() + " métiers, "
                + trees.size() + " arbres, " + attributes.size() + " attributs, "
                + kits.size() + " kits, " + itemRules.size() + " restrictions d'objets.");
    }

    // ---- loaders ----

    private List<Flaw> flaws(List<Map<?, ?>> raw, String owner) {
        // Each raw map goes through Flaw.load; a null result is logged with the owner label (for
        // example "race elfe/mage") and dropped, so the result can be shorter than the input.
        List<Flaw> out = new ArrayList<>();
        for (Map<?, ?> map : raw) {
            Flaw flaw = Flaw.load(map);
            if (flaw == null) plugin.getLogger().warning("Défaut invalide (" + owner + ") : " + map);
            else out.add(flaw);
        }
        return out;
    }

    private static List<Map<?, ?>> mapList(Object raw) {
        List<Map<?, ?>> out = new ArrayList<>();
        if (raw instanceof List<?> list) {
            for (Object o : list) if (o instanceof Map<?, ?> m) out.add(m);
        }
        return out;
    }

    private static List<Pattern> patterns(List<String> raw) {
        List<Pattern> out = new ArrayList<>();
        for (String s : raw) {
            // Turns a simple glob into an uppercase regex: "diamond_*" becomes "DIAMOND_.*". The
            // dot is escaped before "*" is expanded, so the dot in the generated ".*" is not
            // escaped. No other regex character is escaped.
            out.add(Pattern.compile(s.toUpperCase(Locale.ROOT).replace(".", "\\.").replace("*", ".*")));
        }
        return out;
    }

    private static List<Pattern> idPatterns(List<String> raw) {
        List<Pattern> out = new ArrayList<>();
        for (String s : raw) {
            // Same glob conversion as patterns but lowercased, for namespaced custom ids:
            // "tools:pick*" becomes "tools:pick.*".
            out.add(Pattern.compile(s.toLowerCase(Locale.ROOT).replace(".", "\\.").replace("*", ".*")));
        }
        return out;
    }

    private static List<String> lower(List<String> raw) {
        List<String> out = new ArrayList<>();
        // Lowercases every entry in a new list, so configured ids compare equal to the lowercased
        // map keys.
        raw.forEach(s -> out.add(s.toLowerCase(Locale.ROOT)));
        return out;
    }

    private void loadRaces(YamlConfiguration y) {
        // A file without a "races" section leaves the map empty. Entries that are not sections are
        // skipped silently.
        ConfigurationSection root = y.getConfigurationSection("races");
        if (root == null) return;
        for (String id : root.getKeys(false)) {
            ConfigurationSection s = root.getConfigurationSection(id);
            if (s == null) continue;
            // Faiblesses imposées par la race.
            List<String> imposed = lower(s.getStringList("weaknesses"));
            if (!imposed.isEmpty()) {
                raceWeaknesses.computeIfAbsent(id.toLowerCase(Locale.ROOT), k -> new ArrayList<>()).addAll(imposed);
            }
            // Pénalités de cohérence face à certaines classes.
            Map<String, Race.Affinity> penalties = new HashMap<>();
            // Penalties are keyed by lowercased class id. Each one carries its own stats and flaws
            // applied when the race is paired with that class.
            ConfigurationSection pen = s.getConfigurationSection("class-penalties");
            if (pen != null) {
                for (String cls : pen.getKeys(false)) {
                    ConfigurationSection p = pen.getConfigurationSection(cls);
                    if (p == null) continue;
                    penalties.put(cls.toLowerCase(Locale.ROOT), new Race.Affinity(
                            p.getString("description", "Race inadaptée à cette classe"),
                            StatModifier.load(p.getConfigurationSection("stats")),
                            flaws(p.getMapList("flaws"), "race " + id + "/" + cls)));
                }
            }
            // The icon falls back to a player head when the configured material is missing or
            // unknown, and the display name falls back to the raw key.
            races.put(id.toLowerCase(Locale.ROOT), new Race(
                    id.toLowerCase(Locale.ROOT),
                    s.getString("name", id),
                    ItemBuilder.material(s.getString("icon"), Material.PLAYER_HEAD),
                    s.getStringList("description"),
                    StatModifier.load(s.getConfigurationSection("stats")),
                    flaws(s.getMapList("flaws"), "race " + id),
                    PermanentEffect.parse(s.getStringList("effects")),
                    lower(s.getStringList("recommended-classes")),
                    penalties));
        }
    }

    private void loadTraits(YamlConfiguration y) {
        // Each trait must have a valid rarity and kind. Both default to COMMON and POSITIVE when
        // absent, and are matched case-insensitively.
        ConfigurationSection root = y.getConfigurationSection("traits");
        if (root == null) return;
        for (String id : root.getKeys(false)) {
            ConfigurationSection s = root.getConfigurationSection(id);
            if (s == null) continue;
            Trait.Rarity rarity;
            Trait.Kind kind;
            // A misspelled rarity or kind skips only that trait, with a warning, instead of
            // aborting the whole file.
            try {
                rarity = Trait.Rarity.valueOf(s.getString("rarity", "COMMON").toUpperCase(Locale.ROOT));
                kind = Trait.Kind.valueOf(s.getString("kind", "POSITIVE").toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException e) {
                plugin.getLogger().warning("Trait " + id + " : rareté ou type invalide.");
                continue;
            }
            // The default weight comes from the same file's roll.rarity-weights for the trait's
            // rarity, else 10. For example, RARE with roll.rarity-weights.RARE: 3 and no own
            // weight gives 3, while an explicit weight always wins.
            double defWeight = y.getDouble("roll.rarity-weights." + rarity.name(), 10.0);
            traits.put(id.toLowerCase(Locale.ROOT), new Trait(
                    id.toLowerCase(Locale.ROOT),
                    s.getString("name", id),
                    s.getStringList("description"),
                    rarity,
                    kind,
                    s.getDouble("weight", defWeight),
                    StatModifier.load(s.getConfigurationSection("stats")),
                    flaws(s.getMapList("flaws"), "trait " + id),
                    PermanentEffect.parse(s.getStringList("effects")),
                    lower(s.getStringList("conflicts"))));
        }
    }

    private void loadWeaknesses(YamlConfiguration y) {
        // Définitions de faiblesses (réutilisables, avec ou sans effets codés).
        ConfigurationSection root = y.getConfigurationSection("weaknesses");
        if (root != null) {
            for (String id : root.getKeys(false)) {
                ConfigurationSection s = root.getConfigurationSection(id);
                if (s == null) continue;
                // matchMaterial returns null for an unknown name, so an invalid icon falls back to
                // the fermented spider eye instead of failing.
                Material icon = Material.matchMaterial(s.getString("icon", "FERMENTED_SPIDER_EYE"));
                String key = id.toLowerCase(Locale.ROOT);
                weaknesses.put(key, new Weakness(
                        key,
                        s.getString("name", id),
                        icon == null ? Material.FERMENTED_SPIDER_EYE : icon,
                        s.getStringList("description"),
                        s.getString("severity", ""),
                        s.getDouble("weight", 10.0),
                        lower(s.getStringList("races")),
                        lower(s.getStringList("classes")),
                        lower(s.getStringList("exclude-races")),
                        lower(s.getStringList("exclude-classes")),
                        weights(s.getConfigurationSection("race-weights")),
                        weights(s.getConfigurationSection("class-weights")),
                        StatModifier.load(s.getConfigurationSection("stats")),
                        flaws(s.getMapList("flaws"), "faiblesse " + id),
                        PermanentEffect.parse(s.getStringList("effects")),
                        lower(s.getStringList("conflicts"))));
            }
        }
        // Faiblesses prédéfinies : par race (aussi imposées depuis races.yml) et par classe.
        readPredefined(y.getConfigurationSection("predefined.races"), raceWeaknesses);
        // Both predefined sections are read only after all definitions exist, because
        // readPredefined keeps only ids that are present in the weaknesses map.
        readPredefined(y.getConfigurationSection("predefined.classes"), classWeaknesses);
        // races.yml → weaknesses : on ne garde que les ids réels.
        raceWeaknesses.forEach((race, ids) -> ids.removeIf(w -> {
            // Ids from predefined.races were already filtered by readPredefined, so only the
            // entries copied from races.yml can be dropped here.
            boolean unknown = !weaknesses.containsKey(w);
            if (unknown) plugin.getLogger().warning("races.yml : faiblesse inconnue « " + w + " » (race " + race + ")");
            return unknown;
        }));
        // Reset so that, after a reload, weakness ids that are still unknown are reported again by
        // predefinedWeaknesses.
        warnedClassWeaknesses.clear();
    }

    /** Lit une section « id → [faiblesses] » (predefined.races / predefined.classes). */
    private void readPredefined(ConfigurationSection section, Map<String, List<String>> into) {
        // Owners are lowercased and their lists are appended to any existing entry. An owner whose
        // ids are all unknown still gets an entry, holding an empty list.
        if (section == null) return;
        for (String owner : section.getKeys(false)) {
            List<String> ids = new ArrayList<>();
            for (String w : lower(section.getStringList(owner))) {
                if (weaknesses.containsKey(w)) ids.add(w);
                else plugin.getLogger().warning("weaknesses.yml : faiblesse imposée inconnue « "
                        + w + " » (" + owner + ")");
            }
            into.computeIfAbsent(owner.toLowerCase(Locale.ROOT), k -> new ArrayList<>()).addAll(ids);
        }
    }

    /**
     * Per-race or per-class weight overrides keyed by lowercased id. A value that is not a number
     * reads as 1.0, and a missing section gives an empty map.
     */
    private static Map<String, Double> weights(ConfigurationSection s) {
        Map<String, Double> out = new HashMap<>();
        if (s == null) return out;
        for (String k : s.getKeys(false)) out.put(k.toLowerCase(Locale.ROOT), s.getDouble(k, 1.0));
        return out;
    }

    private void loadJobs(YamlConfiguration y) {
        // Jobs are optional; the restriction list further down is read even when the jobs section
        // is absent.
        ConfigurationSection root = y.getConfigurationSection("jobs");
        if (root != null) {
            for (String id : root.getKeys(false)) {
                ConfigurationSection s = root.getConfigurationSection(id);
                if (s == null) continue;

                List<Job.XpSource> sources = new ArrayList<>();
                // An unknown or missing action (a missing one reads as the string "null") throws
                // IllegalArgumentException and skips just that source. A malformed target glob
                // also lands in that catch, since PatternSyntaxException is an
                // IllegalArgumentException. A non-numeric xp counts as 1.
                for (Map<?, ?> m : s.getMapList("xp-sources")) {
                    try {
                        JobRule.Action action = JobRule.Action.valueOf(
                                String.valueOf(m.get("action")).toUpperCase(Locale.ROOT));
                        double xp = m.get("xp") instanceof Number n ? n.doubleValue() : 1;
                        sources.add(new Job.XpSource(action, patterns(PermanentEffect.strings(m, "targets")), xp));
                    } catch (IllegalArgumentException e) {
                        plugin.getLogger().warning("Source d'XP invalide (métier " + id + ") : " + m);
                    }
                }

                // Specializations keep file order and are keyed by lowercased id. A specialization
                // without min-level unlocks at level 20.
                Map<String, Job.Specialization> specs = new LinkedHashMap<>();
                ConfigurationSection sp = s.getConfigurationSection("specializations");
                if (sp != null) {
                    for (String sid : sp.getKeys(false)) {
                        ConfigurationSection one = sp.getConfigurationSection(sid);
                        if (one == null) continue;
                        List<Job.Bonus> bonuses = new ArrayList<>();
                        // Each bonus field falls back to a neutral value when missing or not
                        // numeric: 0 rarity levels, power, purity and gem chance, and an xp
                        // multiplier of 1.0.
                        for (Map<?, ?> b : one.getMapList("bonuses")) {
                            bonuses.add(new Job.Bonus(
                                    patterns(PermanentEffect.strings(b, "targets")),
                                    b.get("rarity-levels") instanceof Number n ? n.intValue() : 0,
                                    b.get("power") instanceof Number n ? n.doubleValue() : 0,
                                    b.get("xp-multiplier") instanceof Number n ? n.doubleValue() : 1.0,
                                    b.get("purity") instanceof Number n ? n.doubleValue() : 0,
                                    b.get("gem-chance") instanceof Number n ? n.doubleValue() : 0));
                        }
                        specs.put(sid.toLowerCase(Locale.ROOT), new Job.Specialization(
                                sid.toLowerCase(Locale.ROOT),
                                one.getString("name", sid),
                                ItemBuilder.material(one.getString("icon"), Material.BOOK),
                                one.getStringList("description"),
                                one.getInt("min-level", 20),
                                StatModifier.load(one.getConfigurationSection("stats")),
                                PermanentEffect.parse(one.getStringList("effects")),
                                bonuses));
                    }
                }

                // The job icon defaults to a wooden pickaxe when the configured material is
                // missing or unknown.
                jobs.put(id.toLowerCase(Locale.ROOT), new Job(
                        id.toLowerCase(Locale.ROOT),
                        s.getString("name", id),
                        ItemBuilder.material(s.getString("icon"), Material.WOODEN_PICKAXE),
                        s.getStringList("description"),
                        StatModifier.load(s.getConfigurationSection("stats")),
                        PermanentEffect.parse(s.getStringList("effects")),
                        sources,
                        specs));
            }
        }
        // Restrictions are a top-level list in jobs.yml. An invalid action skips only that entry.
        // Message and display stay null when absent, and min-level defaults to 0.
        for (Map<?, ?> m : y.getMapList("restrictions")) {
            try {
                JobRule.Action action = JobRule.Action.valueOf(
                        String.valueOf(m.get("action")).toUpperCase(Locale.ROOT));
                List<String> jobsAllowed = lower(PermanentEffect.strings(m, "jobs"));
                String message = m.containsKey("message") ? String.valueOf(m.get("message")) : null;
                int minLevel = m.get("min-level") instanceof Number n ? n.intValue() : 0;
                String display = m.containsKey("display") ? String.valueOf(m.get("display")) : null;
                jobRules.add(new JobRule(action,
                        patterns(PermanentEffect.strings(m, "targets")), jobsAllowed, message, minLevel, display));
            } catch (IllegalArgumentException e) {
                plugin.getLogger().warning("Restriction de métier invalide : " + m);
            }
        }
    }

    private void loadTrees(YamlConfiguration y) {
        // One tree per class key, keyed by lowercased class id and titled with the raw key unless
        // a title is given.
        ConfigurationSection root = y.getConfigurationSection("trees");
        if (root == null) return;
        for (String cls : root.getKeys(false)) {
            ConfigurationSection t = root.getConfigurationSection(cls);
            if (t == null) continue;
            Map<String, TreeNode> nodes = new LinkedHashMap<>();
            ConfigurationSection ns = t.getConfigurationSection("nodes");
            if (ns != null) {
                for (String id : ns.getKeys(false)) {
                    ConfigurationSection n = ns.getConfigurationSection(id);
                    if (n == null) continue;
                    // Per-skill modifiers are keyed by lowercased skill name and built from the
                    // subsection's raw values. Entries that are not sections are ignored.
                    Map<String, SkillMod> mods = new HashMap<>();
                    ConfigurationSection sm = n.getConfigurationSection("skills");
                    if (sm != null) {
                        for (String skill : sm.getKeys(false)) {
                            ConfigurationSection one = sm.getConfigurationSection(skill);
                            if (one != null) {
                                mods.put(skill.toLowerCase(Locale.ROOT), SkillMod.load(one.getValues(false)));
                            }
                        }
                    }
                    String sub = n.getString("required-subclass");
                    // Node positions are clamped to a 9 by 5 grid: x 12 becomes 8 and y -1 becomes
                    // 0. Rank and cost are raised to at least 1, while required-level is not
                    // clamped.
                    nodes.put(id.toLowerCase(Locale.ROOT), new TreeNode(
                            id.toLowerCase(Locale.ROOT),
                            n.getString("name", id),
                            ItemBuilder.material(n.getString("icon"), Material.BOOK),
                            n.getStringList("description"),
                            Math.max(0, Math.min(8, n.getInt("x", 0))),
                            Math.max(0, Math.min(4, n.getInt("y", 0))),
                            Math.max(1, n.getInt("max-rank", 1)),
                            Math.max(1, n.getInt("cost", 1)),
                            lower(n.getStringList("requires")),
                            n.getInt("required-level", 1),
                            sub == null ? null : sub.toLowerCase(Locale.ROOT),
                            StatModifier.load(n.getConfigurationSection("stats")),
                            mods));
                }
            }
            trees.put(cls.toLowerCase(Locale.ROOT), new SkillTree(
                    cls.toLowerCase(Locale.ROOT), t.getString("title", cls), nodes));
        }
    }

    private void loadAttributes(YamlConfiguration y) {
        // An attribute is capped at 50 points unless max is set, and per-point holds the stat
        // modifier granted for each point.
        ConfigurationSection root = y.getConfigurationSection("attributes");
        if (root == null) return;
        for (String id : root.getKeys(false)) {
            ConfigurationSection s = root.getConfigurationSection(id);
            if (s == null) continue;
            attributes.put(id.toLowerCase(Locale.ROOT), new AttributeDef(
                    id.toLowerCase(Locale.ROOT),
                    s.getString("name", id),
                    ItemBuilder.material(s.getString("icon"), Material.PAPER),
                    s.getStringList("description"),
                    s.getInt("max", 50),
                    StatModifier.load(s.getConfigurationSection("per-point"))));
        }
    }

    private void loadKits(YamlConfiguration y) {
        // Kits are keyed by lowercased class id. Each kit pairs its items with console-style
        // command strings taken as written.
        ConfigurationSection root = y.getConfigurationSection("kits");
        if (root == null) return;
        for (String cls : root.getKeys(false)) {
            ConfigurationSection s = root.getConfigurationSection(cls);
            if (s == null) continue;
            List<KitItem> items = new ArrayList<>();
            for (Map<?, ?> m : s.getMapList("items")) {
                Object item = m.get("item");
                // Entries without an item key are skipped. Enchantments whose level is not a
                // number are dropped, and their names are lowercased.
                if (item == null) continue;
                Map<String, Integer> ench = new HashMap<>();
                if (m.get("enchants") instanceof Map<?, ?> em) {
                    em.forEach((k, v) -> {
                        if (v instanceof Number n) ench.put(String.valueOf(k).toLowerCase(Locale.ROOT), n.intValue());
                    });
                }
                // Amount defaults to 1 and slot is uppercased. Unbreakable holds only for a real
                // boolean true, so a quoted "true" does not count.
                items.add(new KitItem(
                        String.valueOf(item),
                        m.get("amount") instanceof Number n ? n.intValue() : 1,
                        m.containsKey("slot") ? String.valueOf(m.get("slot")).toUpperCase(Locale.ROOT) : null,
                        m.containsKey("name") ? String.valueOf(m.get("name")) : null,
                        PermanentEffect.strings(m, "lore"),
                        ench,
                        Boolean.TRUE.equals(m.get("unbreakable")),
                        m.containsKey("item-model") ? String.valueOf(m.get("item-model")) : null));
            }
            kits.put(cls.toLowerCase(Locale.ROOT), new Kit(cls.toLowerCase(Locale.ROOT),
                    items, s.getStringList("commands")));
        }
    }

    private void loadItemRules(YamlConfiguration y) {
        // Rules keep file order and their ids as written, without lowercasing. Required attribute
        // thresholds read as 0 when not numeric.
        ConfigurationSection root = y.getConfigurationSection("rules");
        if (root == null) return;
        for (String id : root.getKeys(false)) {
            ConfigurationSection s = root.getConfigurationSection(id);
            if (s == null) continue;
            Map<String, Integer> attrs = new HashMap<>();
            ConfigurationSection a = s.getConfigurationSection("conditions.attributes");
            if (a != null) {
                for (String k : a.getKeys(false)) attrs.put(k.toLowerCase(Locale.ROOT), a.getInt(k));
            }
            Set<ItemRule.Use> blocked = EnumSet.noneOf(ItemRule.Use.class);
            List<String> blockList = s.getStringList("block");
            // An empty or absent block list blocks every use. Unknown names in a non-empty list
            // are ignored with a warning, so a list made only of unknown names blocks nothing.
            if (blockList.isEmpty()) {
                blocked = EnumSet.allOf(ItemRule.Use.class);
            } else {
                for (String b : blockList) {
                    try {
                        blocked.add(ItemRule.Use.valueOf(b.toUpperCase(Locale.ROOT)));
                    } catch (IllegalArgumentException ignored) {
                        plugin.getLogger().warning("items.yml : usage inconnu « " + b + " » (règle " + id + ")");
                    }
                }
            }
            // Material globs are uppercased while custom-id globs are lowercased. The name and
            // lore substrings stay as written, and the message may be null.
            itemRules.add(new ItemRule(id,
                    patterns(s.getStringList("match.materials")),
                    idPatterns(s.getStringList("match.custom-ids")),
                    s.getStringList("match.name-contains"),
                    s.getStringList("match.lore-contains"),
                    lower(s.getStringList("conditions.classes")),
                    lower(s.getStringList("conditions.races")),
                    lower(s.getStringList("conditions.jobs")),
                    s.getInt("conditions.min-level", 0),
                    attrs,
                    blocked,
                    s.getString("message")));
        }
    }

    // ---- accès ----

    public Race race(String id) {
        // Every lookup lowercases the requested id to match the stored keys, and a null id returns
        // null instead of throwing.
        return id == null ? null : races.get(id.toLowerCase(Locale.ROOT));
    }

    public Collection<Race> races() {
        // Returns a live view of the map values, so its contents change when load() runs again.
        return races.values();
    }

    public Trait trait(String id) {
        return id == null ? null : traits.get(id.toLowerCase(Locale.ROOT));
    }

    public Collection<Trait> traits() {
        return traits.values();
    }

    public Job job(String id) {
        return id == null ? null : jobs.get(id.toLowerCase(Locale.ROOT));
    }

    public Collection<Job> jobs() {
        return jobs.values();
    }

    public List<JobRule> jobRules() {
        // Returns the registry's own list, which load() empties and refills in place.
        return jobRules;
    }

    public SkillTree tree(String classId) {
        return classId == null ? null : trees.get(classId.toLowerCase(Locale.ROOT));
    }

    public AttributeDef attribute(String id) {
        return id == null ? null : attributes.get(id.toLowerCase(Locale.ROOT));
    }

    public Collection<AttributeDef> attributes() {
        return attributes.values();
    }

    public Kit kit(String classId) {
        return classId == null ? null : kits.get(classId.toLowerCase(Locale.ROOT));
    }

    public List<ItemRule> itemRules() {
        return itemRules;
    }

    public YamlConfiguration traitsConfig() {
        // The last parsed traits.yml, shared with callers that read settings such as the roll
        // section directly.
        return traitsConfig;
    }

    public Weakness weakness(String id) {
        return id == null ? null : weaknesses.get(id.toLowerCase(Locale.ROOT));
    }

    public Collection<Weakness> weaknesses() {
        return weaknesses.values();
    }

    public YamlConfiguration weaknessesConfig() {
        // The last parsed weaknesses.yml, or null before the first load.
        return weaknessesConfig;
    }

    /**
     * Faiblesses prédéfinies applicables à un couple race / classe / sous-classe : liste dédoublonnée
     * (race → classe → sous-classe → défauts du RpgClass). Les ids inconnus sont ignorés avec avertissement.
     */
    public List<Weakness> predefinedWeaknesses(String raceId, String classId, String subclassId) {
        // A LinkedHashSet keeps the first occurrence of each id in the order race, class,
        // subclass, then class definition, so an id listed twice appears once. For example, a race
        // imposing "x" and a class imposing "x" and "y" give [x, y].
        LinkedHashSet<String> ids = new LinkedHashSet<>();
        if (raceId != null) ids.addAll(raceWeaknesses.getOrDefault(raceId.toLowerCase(Locale.ROOT), List.of()));
        if (classId != null) ids.addAll(classWeaknesses.getOrDefault(classId.toLowerCase(Locale.ROOT), List.of()));
        if (subclassId != null) ids.addAll(classWeaknesses.getOrDefault(subclassId.toLowerCase(Locale.ROOT), List.of()));
        // The class definition is looked up with the subclass id when one is given and with the
        // class id otherwise. These ids are passed as received, without lowercasing.
        RpgClass rc = plugin.classes() == null ? null : plugin.classes().get(subclassId != null ? subclassId : classId);
        // Falls back to the parent class definition when the subclass id has no definition of its
        // own.
        if (rc == null && classId != null && plugin.classes() != null) rc = plugin.classes().get(classId);
        if (rc != null) ids.addAll(rc.weaknessIds());
        List<Weakness> out = new ArrayList<>();
        // Ids from the race and class maps were already checked at load, so in practice only ids
        // from the class definition can be missing here.
        for (String id : ids) {
            Weakness w = weaknesses.get(id);
            if (w != null) out.add(w);
            else if (warnedClassWeaknesses.add(id)) {
                plugin.getLogger().warning("classes.yml : faiblesse inconnue « " + id + " »");
            }
        }
        return out;
    }

    public YamlConfiguration jobsConfig() {
        // The parsed jobs.yml, replaced by the freshly written default after a migration, so
        // callers read leveling settings from the file in use.
        return jobsConfig;
    }

    public YamlConfiguration treeConfig() {
        // The last parsed skilltree.yml, or null before the first load.
        return treeConfig;
    }

    public YamlConfiguration attributesConfig() {
        // The last parsed attributes.yml, or null before the first load.
        return attributesConfig;
    }

    public YamlConfiguration kitsConfig() {
        // The last parsed kits.yml, or null before the first load.
        return kitsConfig;
    }
}
