/*
 * Turns crafted weapons, ranged weapons and armour into forge gear, and manages the gems that can
 * be set into that gear. load() reads forge.yml and gems.yml into rarity tables, crafter patterns,
 * unique templates and gem definitions, and every other method reads that state, so load() must
 * run first. forge() draws a rarity weighted by job level. It then either claims a free unique
 * template or rolls stats from the category's pool, writes everything as strings into the item's
 * persistent data, and rebuilds the lore with refreshLore(). Gems drop raw, are refined into a
 * rarity plus a purity, and are socketed as "id|rarity|purity" entries. modifiers() and equipped()
 * decode all of this back into StatModifier totals.
 */
package fr.ixnovan.cykclasses.service;

import fr.ixnovan.cykclasses.CykClasses;
import fr.ixnovan.cykclasses.config.ConfigDefaults;
import fr.ixnovan.cykclasses.model.StatModifier;
import fr.ixnovan.cykclasses.util.Text;

import java.io.File;
import java.io.IOException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.logging.Level;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * « Forge d'équipements » : quand un metier de forge crafte une arme ou une armure, l'objet
 * peut sortir avec une <b>rareté</b> et des <b>stats aléatoires</b> tirees dans la table de sa
 * categorie (arme / a distance / armure). Les stats sont stockees dans le PDC et affichees dans
 * le lore de l'objet. Gere aussi les objets uniques et les gemmes (taillage, sertissage, drops).
 */
public final class GearService {

    /**
     * Stat pool a gear piece draws from, chosen by category(Material); gems also list the
     * categories they may be socketed into.
     */
    public enum Category { WEAPON, RANGED, ARMOR }

    /**
     * One rarity tier, used both for gear (rarities) and for refined gems (gemRarities). weight,
     * weightPerLevel, minWeight and minJobLevel drive the weighted draw; minStats and maxStats
     * bound how many pool stats are rolled; power multiplies each rolled value or a gem's factor;
     * sockets is the gem slot count; negativeChance is the chance a rolled stat becomes a malus.
     * Gem tiers leave the stat, socket and malus fields at zero.
     */
    public record Rarity(String id, String label, String color, double weight, double weightPerLevel,
                         double minWeight, int minJobLevel, int minStats, int maxStats, int sockets,
                         double power, double negativeChance) {}

    /** Objet unique : nom + stats fixes, forge une seule fois. */
    public record UniqueTemplate(String id, String name, List<Pattern> materials, List<String> lore,
                                 int sockets, StatModifier stats, Map<String, Object> rawStats) {}

    /** Stats stockees comme facteur multiplicatif. */
    private static final Set<String> MULTIPLICATIVE = Set.of(
            "melee-damage", "ranged-damage", "magic-damage", "damage-taken");

    /**
     * Gem definition from gems.yml: stats is what one gem adds at factor 1.0, rawStats the same
     * section as a plain map, and weight its share in rollGemDrop's draw.
     */
    public record Gem(String id, String name, Material material, String itemModel, List<String> description,
                      double weight, Set<Category> appliesTo, StatModifier stats,
                      Map<String, Object> rawStats) {}

    /**
     * Owning plugin: source of the data folder, bundled resources, logger, messages and the
     * namespace of every key below.
     */
    private final CykClasses plugin;
    /**
     * Persistent-data keys. Gear carries rarity id, encoded stats, socket count, comma-joined
     * socket entries, unique template id, unique uid and crafter name. Gems carry their id, a raw
     * marker byte and, once refined, their rarity id and purity.
     */
    private final NamespacedKey kRarity, kStats, kSockets, kGems, kUnique, kUid, kCrafter, kGem,
            kGemRaw, kGemRarity, kGemPurity;
    /**
     * Loaded forge.yml and gems.yml; several methods read settings from them on each call instead
     * of caching them, so they are null until load() runs.
     */
    private YamlConfiguration forge, gems;
    /**
     * Lowercased job id mapped to the material patterns that job turns into quality gear.
     */
    private final Map<String, List<Pattern>> crafters = new HashMap<>();
    /**
     * Gear rarities in file order; that order decides the zero-weight fallback (first entry) and
     * bestNonUnique (last non-UNIQUE entry).
     */
    private final List<Rarity> rarities = new ArrayList<>();
    /**
     * Unique templates keyed by lowercased id, kept in file order.
     */
    private final Map<String, UniqueTemplate> uniques = new LinkedHashMap<>();
    /**
     * Gem definitions keyed by lowercased id, in file order, which is also the order of
     * rollGemDrop's cumulative walk.
     */
    private final Map<String, Gem> gemDefs = new LinkedHashMap<>();
    /** Uniques deja forges (template -> uid de l'objet), persistes dans un fichier dedie. */
    private final Map<String, String> uniqueTaken = new HashMap<>();
    /**
     * forge-uniques.yml in the data folder; it is set only by loadUniques(), so saving or
     * releasing a unique needs load() to have run.
     */
    private File uniquesFile;

    /**
     * Dotted paths handed to ConfigDefaults.fill for both files; the set mixes paths of forge.yml
     * ("stat-pool", "crafters", "uniques", "rarities") and of gems.yml ("drops.*", "refining.*",
     * "gems").
     */
    private static final Set<String> PARTIAL_SECTIONS =
            Set.of("stat-pool", "drops.targets", "drops.jobs", "refining.jobs", "refining.always-pure", "refining.rarities", "crafters", "uniques", "rarities", "gems");

    /**
     * Refining tiers from gems.yml's refining.rarities, in file order.
     */
    private final List<Rarity> gemRarities = new ArrayList<>();

    /**
     * Only builds the keys; all configuration state stays empty until load().
     */
    public GearService(CykClasses plugin) {
        this.plugin = plugin;
        kRarity = new NamespacedKey(plugin, "gear_rarity");
        kStats = new NamespacedKey(plugin, "gear_stats");
        kSockets = new NamespacedKey(plugin, "gear_sockets");
        kGems = new NamespacedKey(plugin, "gear_gems");
        kUnique = new NamespacedKey(plugin, "gear_unique");
        kUid = new NamespacedKey(plugin, "gear_uid");
        kCrafter = new NamespacedKey(plugin, "gear_crafter");
        kGem = new NamespacedKey(plugin, "gem_id");
        kGemRaw = new NamespacedKey(plugin, "gem_raw");
        kGemRarity = new NamespacedKey(plugin, "gem_rarity");
        kGemPurity = new NamespacedKey(plugin, "gem_purity");
    }

    private YamlConfiguration yaml(String name) {
        File file = new File(plugin.getDataFolder(), name);
        // Copies the bundled default only when the file is missing, so an edited file on disk is
        // not replaced.
        if (!file.exists()) plugin.saveResource(name, false);
        YamlConfiguration y = YamlConfiguration.loadConfiguration(file);
        ConfigDefaults.fill(plugin, y, name, PARTIAL_SECTIONS);
        return y;
    }

    private static List<Pattern> patterns(List<String> raw) {
        List<Pattern> out = new ArrayList<>();
        // Turns a simple glob into a regex used with matches(): it upper-cases the glob to fit
        // Material names, escapes dots and turns * into .*, so "diamond_*" becomes "DIAMOND_.*"
        // and matches DIAMOND_SWORD. Other regex characters pass through unchanged.
        for (String s : raw) out.add(Pattern.compile(s.toUpperCase(Locale.ROOT).replace(".", "\\.").replace("*", ".*")));
        return out;
    }

    public void load() {
        forge = yaml("forge.yml");
        gems = yaml("gems.yml");
        // Every table is cleared and rebuilt, so calling load() again reloads, and entries deleted
        // from the files do not linger.
        crafters.clear();
        rarities.clear();
        uniques.clear();
        gemDefs.clear();
        ConfigurationSection cs = forge.getConfigurationSection("crafters");
        // Job keys are lowercased here while isQualityCraft looks jobId up as given, so callers
        // must pass lowercase ids to get a match.
        if (cs != null) for (String job : cs.getKeys(false))
            crafters.put(job.toLowerCase(Locale.ROOT), patterns(cs.getStringList(job + ".targets")));
        ConfigurationSection rs = forge.getConfigurationSection("rarities");
        if (rs != null) for (String id : rs.getKeys(false)) {
            ConfigurationSection r = rs.getConfigurationSection(id);
            if (r == null) continue;
            // 'stats' gives the stat-count range: [2, 4] yields min 2 and max 4, a single [3]
            // yields 3 and 3, and a missing list yields 0 and 0, which rolls no stats.
            List<Integer> range = r.getIntegerList("stats");
            // Ids are upper-cased, which lets a 'unique' key in the file reach forge()'s "UNIQUE"
            // branch; negative-chance defaults to 0.2.
            rarities.add(new Rarity(id.toUpperCase(Locale.ROOT), r.getString("name", id), r.getString("color", "<white>"),
                    r.getDouble("weight", 1), r.getDouble("weight-per-level", 0),
                    r.getDouble("min-weight", 0), r.getInt("min-job-level", 0),
                    range.isEmpty() ? 0 : range.get(0), range.size() < 2 ? (range.isEmpty() ? 0 : range.get(0)) : range.get(1),
                    r.getInt("sockets", 0), r.getDouble("power", 1), r.getDouble("negative-chance", 0.2)));
        }
        ConfigurationSection us = forge.getConfigurationSection("uniques");
        if (us != null) for (String id : us.getKeys(false)) {
            ConfigurationSection u = us.getConfigurationSection(id);
            if (u == null) continue;
            ConfigurationSection st = u.getConfigurationSection("stats");
            // Template sockets default to 3; rawStats keeps the section's values so forge() can
            // encode them, and a template without a stats section stores none.
            uniques.put(id.toLowerCase(Locale.ROOT), new UniqueTemplate(id.toLowerCase(Locale.ROOT), u.getString("name", id),
                    patterns(u.getStringList("materials")), u.getStringList("lore"), u.getInt("sockets", 3),
                    StatModifier.load(st), st == null ? Map.of() : st.getValues(false)));
        }
        ConfigurationSection gs = gems.getConfigurationSection("gems");
        if (gs != null) for (String id : gs.getKeys(false)) {
            ConfigurationSection g = gs.getConfigurationSection(id);
            if (g == null) continue;
            EnumSet<Category> applies = EnumSet.noneOf(Category.class);
            // Unknown category names are skipped one at a time instead of rejecting the whole gem.
            for (String a : g.getStringList("applies-to")) try { applies.add(Category.valueOf(a.toUpperCase(Locale.ROOT))); } catch (IllegalArgumentException ignored) {}
            // A gem with no valid applies-to entry fits every category.
            if (applies.isEmpty()) applies = EnumSet.allOf(Category.class);
            ConfigurationSection st = g.getConfigurationSection("stats");
            // An unknown material name falls back to amethyst shard below.
            Material m = Material.matchMaterial(g.getString("material", "AMETHYST_SHARD"));
            gemDefs.put(id.toLowerCase(Locale.ROOT), new Gem(id.toLowerCase(Locale.ROOT), g.getString("name", id),
                    m == null ? Material.AMETHYST_SHARD : m, g.getString("item-model"),
                    g.getStringList("description"), g.getDouble("weight", 10),
                    applies, StatModifier.load(st), st == null ? Map.of() : st.getValues(false)));
        }
        gemRarities.clear();
        ConfigurationSection gr = gems.getConfigurationSection("refining.rarities");
        if (gr != null) for (String id : gr.getKeys(false)) {
            ConfigurationSection r = gr.getConfigurationSection(id);
            // Gem tiers reuse Rarity with stat count, sockets and malus chance fixed at zero; only
            // weights, level gate, colour, label and power matter for them.
            if (r != null) gemRarities.add(new Rarity(id.toUpperCase(Locale.ROOT), r.getString("name", id),
                    r.getString("color", "<white>"), r.getDouble("weight", 1), r.getDouble("weight-per-level", 0),
                    r.getDouble("min-weight", 0), r.getInt("min-job-level", 0), 0, 0, 0, r.getDouble("power", 1), 0));
        }
        // Runs last and also sets uniquesFile.
        loadUniques();
    }

    /** Raretes du taillage, avec leurs poids. */
    public List<Rarity> gemRarities() { return gemRarities; }

    /** Est-ce l'etabli de taillage configure (stonecutter par defaut) ? */
    public boolean isStation(Material m) {
        // Reread from gems.yml on every call; an unknown material name yields null, and then no
        // block counts as the station.
        Material station = Material.matchMaterial(gems.getString("refining.station", "STONECUTTER"));
        return station != null && station == m;
    }

    /** Le metier (id, null = aucun) est-il autorise a tailler ? Liste vide = tous les metiers. */
    public boolean canRefine(String jobId) {
        List<String> jobs = gems.getStringList("refining.jobs");
        // Exact, case-sensitive membership; an empty list lets any job refine, and also a null
        // job.
        return jobs.isEmpty() || (jobId != null && jobs.contains(jobId));
    }

    /** % de chance par rarete de gemme, selon le niveau de metier. */
    public Map<String, Double> gemRarityChances(int level) {
        Map<String, Double> out = new LinkedHashMap<>();
        double total = 0; double[] w = new double[gemRarities.size()];
        for (int i = 0; i < gemRarities.size(); i++) {
            Rarity r = gemRarities.get(i);
            // Same weight rule as rollRarity: zero under the level gate, otherwise the larger of
            // min-weight and weight + weight-per-level × level, never negative. Example: weight
            // 10, weight-per-level -0.5 and min-weight 2 at level 30 give max(2, -5) = 2.
            w[i] = level < r.minJobLevel() ? 0 : Math.max(0, Math.max(r.minWeight(), r.weight() + r.weightPerLevel() * level));
            total += w[i];
        }
        // Weights become percentages of their sum, so weights 6 and 2 show as 75 and 25; with a
        // zero total every tier shows 0.
        for (int i = 0; i < gemRarities.size(); i++) out.put(gemRarities.get(i).id(), total <= 0 ? 0 : w[i] / total * 100.0);
        return out;
    }

    /** Plage de purete [min,max] pour un niveau de metier 'level' + bonus. */
    public double[] purityRange(int level, double bonus) {
        double perLevel = gems.getDouble("refining.purity.per-level", 0.8);
        // Both ends grow by per-level × level plus the bonus and are capped at 100; with the
        // defaults, level 10 and no bonus, the range is 43 to 88.
        double min = Math.min(100, gems.getDouble("refining.purity.min", 35) + perLevel * level + bonus);
        double max = Math.min(100, gems.getDouble("refining.purity.max", 80) + perLevel * level + bonus);
        return new double[]{min, max};
    }

    /** Charge la persistance des uniques deja forges (forge-uniques.yml). */
    private void loadUniques() {
        uniquesFile = new File(plugin.getDataFolder(), "forge-uniques.yml");
        uniqueTaken.clear();
        // loadConfiguration gives an empty configuration when the file is absent, so a first start
        // has no taken uniques.
        YamlConfiguration y = YamlConfiguration.loadConfiguration(uniquesFile);
        // Only the uid is kept in memory; a missing uid reads as an empty string, and the key
        // alone still marks the template as taken.
        for (String k : y.getKeys(false)) uniqueTaken.put(k.toLowerCase(Locale.ROOT), y.getString(k + ".uid", ""));
    }

    private void saveUnique(String templateId, String uid, Player crafter) {
        // Rereads the file from disk and edits only this template's entry, so entries for other
        // templates already stored there are kept.
        YamlConfiguration y = YamlConfiguration.loadConfiguration(uniquesFile);
        y.set(templateId + ".uid", uid);
        y.set(templateId + ".crafter", crafter.getName());
        y.set(templateId + ".crafter-uuid", crafter.getUniqueId().toString());
        y.set(templateId + ".date", LocalDate.now().toString());
        try {
            y.save(uniquesFile);
        } catch (IOException e) {
            // A failed write is only logged; the in-memory map below is updated either way.
            plugin.getLogger().log(Level.WARNING, "Sauvegarde impossible de forge-uniques.yml", e);
        }
        uniqueTaken.put(templateId, uid);
    }

    /** libere un unique (modo) : peut etre recrafte. true si l'id existait. */
    public boolean releaseUnique(String templateId) {
        // Lowercased like the keys of uniqueTaken, so any casing of a template id matches.
        String id = templateId.toLowerCase(Locale.ROOT);
        // The return value reflects only the in-memory map; the file is then rewritten without the
        // entry, and a write error is not passed to the caller.
        if (uniqueTaken.remove(id) == null) return false;
        YamlConfiguration y = YamlConfiguration.loadConfiguration(uniquesFile);
        // Setting the key to null drops the whole entry: uid, crafter, uuid and date.
        y.set(id, null);
        try { y.save(uniquesFile); } catch (IOException ignored) {}
        return true;
    }

    /**
     * These accessors hand out the internal maps themselves, so changes made through them alter
     * this service's state.
     */
    public Map<String, UniqueTemplate> uniques() { return uniques; }
    public Map<String, String> uniqueTaken() { return uniqueTaken; }
    public Map<String, Gem> gems() { return gemDefs; }

    /**
     * The live rarity list, in file order.
     */
    public List<Rarity> rarities() { return rarities; }

    /**
     * Decides by material name alone: armour suffixes plus shield, turtle helmet and elytra are
     * ARMOR; bow, crossbow and trident are RANGED; every other material, tools included, falls to
     * WEAPON.
     */
    public static Category category(Material m) {
        String n = m.name();
        if (n.endsWith("_HELMET") || n.endsWith("_CHESTPLATE") || n.endsWith("_LEGGINGS") || n.endsWith("_BOOTS")
                || m == Material.SHIELD || m == Material.TURTLE_HELMET || m == Material.ELYTRA) return Category.ARMOR;
        if (m == Material.BOW || m == Material.CROSSBOW || m == Material.TRIDENT) return Category.RANGED;
        return Category.WEAPON;
    }

    /** Le metier est-il un metier de forge dont cet objet est une « bonne piece » ? */
    public boolean isQualityCraft(String jobId, Material result) {
        if (jobId == null) return false;
        List<Pattern> targets = crafters.get(jobId);
        if (targets == null) return false;
        // matches() tests the whole material name, so a pattern must cover all of it.
        for (Pattern p : targets) if (p.matcher(result.name()).matches()) return true;
        return false;
    }

    /**
     * Tire une rareté au sort, ponderee par les poids. Le poids d'une rarete peut monter avec le
     * niveau de metier ('weight-per-level') et reste nul sous 'min-job-level'.
     */
    public Rarity rollRarity(int jobLevel) {
        // Draws from the gear rarity table.
        return rollRarity(rarities, jobLevel);
    }

    private static Rarity rollRarity(List<Rarity> rarities, int jobLevel) {
        ThreadLocalRandom r = ThreadLocalRandom.current();
        double total = 0;
        double[] weights = new double[rarities.size()];
        for (int i = 0; i < rarities.size(); i++) {
            Rarity ra = rarities.get(i);
            // Weight is zero below the level gate, otherwise the larger of min-weight and weight +
            // per-level × level, and the outer max(0) drops negative values. Example: weight 5 and
            // per-level 0.2 at level 20 give 9.
            double w = jobLevel < ra.minJobLevel() ? 0 : Math.max(ra.minWeight(), ra.weight() + ra.weightPerLevel() * jobLevel);
            weights[i] = Math.max(0, w);
            total += weights[i];
        }
        // With no positive weight the first tier is returned, or null for an empty table; forge()
        // then returns the item unchanged and refine() makes an unrated gem.
        if (total <= 0) return rarities.isEmpty() ? null : rarities.getFirst();
        // Cumulative walk: with weights 6, 3, 1 and a draw of 7.5, subtracting 6 leaves 1.5 and
        // subtracting 3 goes negative, so the second tier wins.
        double x = r.nextDouble(total);
        for (int i = 0; i < weights.length; i++) { x -= weights[i]; if (x < 0) return rarities.get(i); }
        // Reached only when floating-point rounding leaves x at or above zero after the last
        // weight.
        return rarities.getLast();
    }

    /**
     * Applique rareté + stats + sockets a l'objet fraichement crafte.
     * Si {@code forcedRarity} est non nul, la rareté est imposee au lieu d'etre tiree.
     */
    public ItemStack forge(ItemStack item, Player crafter, int jobLevel, String forcedRarity) {
        // Plain craft with no power bonus.
        return forge(item, crafter, jobLevel, forcedRarity, 0);
    }

    /** {@code powerBonus} (ex. 0.10 = +10%) : bonus de puissance des stats tirees au sort,
     *  sans effet sur les uniques (fixes). */
    public ItemStack forge(ItemStack item, Player crafter, int jobLevel, String forcedRarity, double powerBonus) {
        // A forced id that matches no gear rarity gives null, so the item comes back unchanged.
        Rarity rarity = forcedRarity == null ? rollRarity(jobLevel) : rarityById(forcedRarity);
        if (rarity == null) return item;
        Category cat = category(item.getType());
        ItemMeta meta = item.getItemMeta();
        // An item without meta cannot carry persistent data, so it is returned as is.
        if (meta == null) return item;
        // Values are written through this meta and reach the item only when setItemMeta runs
        // below.
        var pdc = meta.getPersistentDataContainer();

        // The exact comparison works because load() upper-cases every rarity id.
        if (rarity.id().equals("UNIQUE")) {
            // Unique libre correspondant a ce materiau.
            UniqueTemplate tpl = freeUnique(item.getType());
            // tpl is null when every template for this material is taken or none matches it.
            if (tpl == null) {
                // Plus d'unique disponible pour cet objet : retombe sur la derniere rareté non unique.
                rarity = bestNonUnique();
                if (rarity == null) return item;
            } else {
                // A fresh uid per forged unique; it is what forge-uniques.yml records for the
                // template.
                String uid = UUID.randomUUID().toString();
                pdc.set(kRarity, PersistentDataType.STRING, "UNIQUE");
                pdc.set(kUnique, PersistentDataType.STRING, tpl.id());
                pdc.set(kUid, PersistentDataType.STRING, uid);
                // Fixed template stats: encode drops non-numeric values, and powerBonus plays no
                // part here.
                pdc.set(kStats, PersistentDataType.STRING, encode(tpl.rawStats()));
                pdc.set(kSockets, PersistentDataType.INTEGER, tpl.sockets());
                pdc.set(kCrafter, PersistentDataType.STRING, crafter.getName());
                item.setItemMeta(meta);
                // The template is claimed after the item is built, so freeUnique will not offer it
                // again unless releaseUnique frees it.
                saveUnique(tpl.id(), uid, crafter);
                refreshLore(item);
                // Announced to the whole server with the crafter's name and the template's name.
                Bukkit.getServer().sendMessage(plugin.messages().get("forge.unique-broadcast",
                        Text.ph("player", crafter.getName()), Text.ph("item", tpl.name())));
                return item;
            }
        }

        // Fallback tiers from the unique branch also land here.
        Map<String, Object> stats = rollStats(cat, rarity, powerBonus);
        pdc.set(kRarity, PersistentDataType.STRING, rarity.id());
        pdc.set(kStats, PersistentDataType.STRING, encode(stats));
        // Socket capacity comes from the rarity and is fixed at forge time; socket() compares
        // against it.
        pdc.set(kSockets, PersistentDataType.INTEGER, rarity.sockets());
        pdc.set(kCrafter, PersistentDataType.STRING, crafter.getName());
        // The meta must be stored first, because refreshLore reads it back from the item.
        item.setItemMeta(meta);
        refreshLore(item);
        return item;
    }

    private Rarity rarityById(String id) {
        // Case-insensitive, so a forced 'epic' matches the stored 'EPIC'; the first match wins.
        for (Rarity r : rarities) if (r.id().equalsIgnoreCase(id)) return r;
        return null;
    }

    private Rarity bestNonUnique() {
        Rarity best = null;
        // Keeps overwriting, so the result is the last non-UNIQUE tier, or null when every tier is
        // UNIQUE or there are none.
        for (Rarity r : rarities) if (!r.id().equals("UNIQUE")) best = r;
        return best;
    }

    /** Unique libre (non encore forge) applicable a ce materiau, tire au sort parmi eux. */
    private UniqueTemplate freeUnique(Material m) {
        List<UniqueTemplate> free = new ArrayList<>();
        for (UniqueTemplate t : uniques.values()) {
            // Taken templates are skipped, and a template is added once even if several of its
            // patterns match.
            if (uniqueTaken.containsKey(t.id())) continue;
            for (Pattern p : t.materials()) if (p.matcher(m.name()).matches()) { free.add(t); break; }
        }
        // Uniform pick among the free candidates; null when none fits this material.
        return free.isEmpty() ? null : free.get(ThreadLocalRandom.current().nextInt(free.size()));
    }

    private Map<String, Object> rollStats(Category cat, Rarity rarity, double powerBonus) {
        ThreadLocalRandom r = ThreadLocalRandom.current();
        // One pool per category, for example stat-pool.ranged for bows; without a pool section the
        // item gets no stats.
        ConfigurationSection pool = forge.getConfigurationSection("stat-pool." + cat.name().toLowerCase(Locale.ROOT));
        Map<String, Object> out = new LinkedHashMap<>();
        if (pool == null) return out;
        // Shuffling and then taking the first count keys picks distinct stats with no repeats.
        List<String> keys = new ArrayList<>(pool.getKeys(false));
        Collections.shuffle(keys);
        // Nombre de stats dicte par la rareté (min→max du YAML), borne par le nombre de stats disponibles.
        int count = rarity.maxStats() <= rarity.minStats() ? rarity.minStats() : r.nextInt(rarity.minStats(), rarity.maxStats() + 1);
        // One malus shrink factor for the whole roll, default 0.6.
        double negScale = forge.getDouble("negative-scale", 0.6);
        // count is uniform in [minStats, maxStats], so [2, 4] gives 2, 3 or 4, and this loop caps
        // it at the pool size. A key whose range has fewer than two values is skipped but still
        // uses one of the count slots.
        for (int i = 0; i < Math.min(count, keys.size()); i++) {
            String key = keys.get(i);
            List<Double> range = pool.getDoubleList(key);
            if (range.size() < 2) continue;
            // Uniform between the two bounds, with the small epsilon letting the upper bound
            // itself be drawn, then scaled by rarity power and (1 + powerBonus). The first bound
            // must not exceed the second. Example: range [0.05, 0.15], draw 0.10, power 1.5 and
            // bonus 0.10 give 0.165.
            double v = r.nextDouble(range.get(0), range.get(1) + 1e-9) * rarity.power() * (1 + powerBonus);
            // Malus aleatoire : valeur inversee et reduite par 'negative-scale'.
            if (r.nextDouble() < rarity.negativeChance()) v = -v * negScale;
            // Stats multiplicatives : on stocke le facteur (1 + x) ; 'damage-taken' est stocke en (1 - x).
            double stored;
            // Continuing the example, melee-damage stores 1.165, while a malus at scale 0.6 gives
            // -0.099 and stores 0.901. damage-taken with v = 0.1 stores 0.9, so a bonus lowers
            // damage taken. Other keys keep v as is.
            if (key.equals("damage-taken")) stored = 1 - v;
            else if (MULTIPLICATIVE.contains(key)) stored = 1 + v;
            else stored = v;
            // Rounded to three decimals before encoding, so 1.16549 becomes 1.165.
            out.put(key, Math.round(stored * 1000.0) / 1000.0);
        }
        return out;
    }

    // ---- lecture / appli ----

    public boolean isGear(ItemStack item) {
        // Gear is recognised by the rarity key alone; stats, sockets and crafter are not required.
        return item != null && item.hasItemMeta()
                && item.getItemMeta().getPersistentDataContainer().has(kRarity, PersistentDataType.STRING);
    }

    /** id de gemme si l'objet en est une, sinon null. */
    public String gemId(ItemStack item) {
        // Null also when the item has meta but no gem id; raw gems carry the id too.
        if (item == null || !item.hasItemMeta()) return null;
        return item.getItemMeta().getPersistentDataContainer().get(kGem, PersistentDataType.STRING);
    }

    /**
     * Encode les stats numeriques ("cle=valeur;...") ; les valeurs non numeriques sont ignorees.
     */
    private static String encode(Map<String, Object> stats) {
        StringBuilder sb = new StringBuilder();
        // Every Number is written as a double, so an int 2 from YAML becomes "2.0", and the
        // separator goes only between entries. Example output: "melee-damage=1.165;armor=2.0".
        stats.forEach((k, v) -> {
            if (v instanceof Number n) {
                if (!sb.isEmpty()) sb.append(';');
                sb.append(k).append('=').append(n.doubleValue());
            }
        });
        return sb.toString();
    }

    private static Map<String, Object> decode(String s) {
        Map<String, Object> out = new LinkedHashMap<>();
        // Null or blank input, as for an item with no stats, gives an empty map.
        if (s == null || s.isBlank()) return out;
        for (String part : s.split(";")) {
            // Splits at the first '=' only. A part without '=' or with a non-numeric value is
            // dropped, so one bad entry does not lose the rest.
            String[] kv = part.split("=", 2);
            if (kv.length != 2) continue;
            try {
                out.put(kv[0], Double.parseDouble(kv[1]));
            } catch (NumberFormatException ignored) {}
        }
        return out;
    }

    /** Entree de socket : "id|rarete|purete" ; rarete et purete sont optionnelles (sans elles,
     *  facteur 1.0). */
    public record Socketed(String id, String rarity, double purity) {
        static Socketed parse(String entry) {
            // Example: "ruby|EPIC|87" gives rarity EPIC and purity 87, while "ruby" alone gives a
            // null rarity and purity -1, which gemFactor turns into a neutral factor.
            String[] p = entry.split("\\|");
            // A blank middle field, as encode writes for a gem without rarity, reads back as null.
            String rarity = p.length > 1 && !p[1].isBlank() ? p[1] : null;
            double purity = -1;
            if (p.length > 2) try { purity = Double.parseDouble(p[2]); } catch (NumberFormatException ignored) {}
            return new Socketed(p[0], rarity, purity);
        }
        /**
         * Purity is rounded to a whole number and -1 is written as is, so an unrated gem encodes
         * as "ruby||-1".
         */
        String encode() { return id + "|" + (rarity == null ? "" : rarity) + "|" + Math.round(purity); }
    }

    public Rarity gemRarityById(String id) {
        // A null id, as for an unrated gem, returns null at once; otherwise this is a
        // case-insensitive first match.
        if (id == null) return null;
        for (Rarity r : gemRarities) if (r.id().equalsIgnoreCase(id)) return r;
        return null;
    }

    /** Facteur de puissance d'une gemme : puissance de sa rareté × purete. */
    public double gemFactor(String rarityId, double purity) {
        Rarity r = gemRarityById(rarityId);
        if (r == null) return 1.0; // gemme sans rareté : facteur neutre
        double minF = gems.getDouble("refining.purity-min-factor", 0.5);
        // A negative purity, meaning none was recorded, counts as 100; any other value is clamped
        // to 0..100.
        double p = purity < 0 ? 100 : Math.max(0, Math.min(100, purity));
        // Linear from purity-min-factor at purity 0 up to full power at 100. Example: power 1.5,
        // min factor 0.5 and purity 60 give 1.5 × (0.5 + 0.5 × 0.6) = 1.2.
        return r.power() * (minF + (1 - minF) * (p / 100.0));
    }

    /** Gemme encore brute (non taillee au tailleur de pierre) : ne peut pas encore etre sertie. */
    public boolean isRawGem(ItemStack item) {
        // A non-null gemId guarantees the item has meta before it is read again.
        return gemId(item) != null && item.getItemMeta().getPersistentDataContainer().has(kGemRaw, PersistentDataType.BYTE);
    }

    /** Gemme brute : nom « brut », sans stats, modele optionnel suffixe par la config. */
    public ItemStack createRawGem(Gem gem, int amount) {
        // An amount below 1 is raised to 1.
        ItemStack it = new ItemStack(gem.material(), Math.max(1, amount));
        ItemMeta meta = it.getItemMeta();
        // <gem> in the configured name is replaced by the gem name stripped of formatting.
        meta.displayName(Text.item(gems.getString("raw-name", "<gray><gem> brut").replace("<gem>", Text.plain(gem.name()))));
        List<Component> lore = new ArrayList<>(Text.itemLore(gem.description()));
        lore.add(Component.empty());
        lore.add(plugin.messages().item("gems.raw-line"));
        lore.add(plugin.messages().item("gems.raw-how"));
        meta.lore(lore);
        if (gem.itemModel() != null) {
            // Raw gems use the gem's model plus a configurable suffix; an unparsable key is
            // ignored and the default look stays.
            NamespacedKey model = NamespacedKey.fromString(gem.itemModel() + gems.getString("raw-model-suffix", ""));
            if (model != null) meta.setItemModel(model);
        }
        meta.getPersistentDataContainer().set(kGem, PersistentDataType.STRING, gem.id());
        // Marker byte checked by isRawGem. Raw gems get no rarity, purity or stat lines, and
        // socket() refuses them.
        meta.getPersistentDataContainer().set(kGemRaw, PersistentDataType.BYTE, (byte) 1);
        it.setItemMeta(meta);
        return it;
    }

    public ItemStack createGem(Gem gem, int amount) {
        // Unrated gem: no rarity and purity -1, so it stores no refining data and gemFactor gives
        // 1.0.
        return createGem(gem, amount, null, -1);
    }

    /** Taillee : rareté + purete portees au PDC (leur facteur s'applique via gemFactor). */
    public ItemStack createGem(Gem gem, int amount, String rarityId, double purity) {
        ItemStack it = new ItemStack(gem.material(), Math.max(1, amount));
        ItemMeta meta = it.getItemMeta();
        // A null or unknown rarity id yields an uncoloured name and no rarity or purity lines.
        Rarity r = gemRarityById(rarityId);
        meta.displayName(Text.item((r == null ? "" : r.color()) + Text.plain(gem.name())));
        List<Component> lore = new ArrayList<>();
        if (r != null) {
            lore.add(Text.item(r.label()));
            lore.add(plugin.messages().item("gems.purity", Text.ph("purity", Math.round(purity))));
        }
        lore.addAll(Text.itemLore(gem.description()));
        lore.add(Component.empty());
        // The lore shows the gem's stats already multiplied by its factor, the same scaling
        // modifiers() applies once the gem is socketed.
        gem.stats().scaled(gemFactor(rarityId, purity)).describe().forEach(l -> lore.add(Text.item("<gray>• " + l)));
        lore.add(Component.empty());
        // Types d'objets compatibles + comment la sertir.
        List<String> cats = new ArrayList<>();
        // Category names come from message keys such as gems.category-ranged; for the EnumSet
        // built by load() they follow enum order.
        gem.appliesTo().forEach(c -> cats.add(plugin.messages().raw("gems.category-" + c.name().toLowerCase(Locale.ROOT))));
        lore.add(plugin.messages().item("gems.applies", Text.ph("types", String.join(", ", cats))));
        lore.add(plugin.messages().item("gems.how"));
        meta.lore(lore);
        if (gem.itemModel() != null) {
            NamespacedKey model = NamespacedKey.fromString(gem.itemModel());
            if (model != null) meta.setItemModel(model);
        }
        // Force l'effet visuel d'enchantement.
        meta.setEnchantmentGlintOverride(true);
        var pdc = meta.getPersistentDataContainer();
        pdc.set(kGem, PersistentDataType.STRING, gem.id());
        // Rarity and purity are stored only for rated gems; socket() reads them back and defaults
        // purity to -1.
        if (r != null) {
            pdc.set(kGemRarity, PersistentDataType.STRING, r.id());
            pdc.set(kGemPurity, PersistentDataType.DOUBLE, purity);
        }
        it.setItemMeta(meta);
        return it;
    }

    /**
     * Taillage au tailleur de pierre → UNE gemme taillee, dont la RARETE est tiree selon le niveau
     * de metier et dont la PURETE (bornee a 1-100) dicte la puissance.
     * {@code bonusLevels} s'ajoute au niveau pour le tirage de rareté, {@code bonusPurity} a la purete.
     */
    public ItemStack refine(Gem gem, int jobLevel, int bonusLevels, double bonusPurity) {
        // bonusLevels affects only the rarity draw; the purity range below uses the bare job
        // level.
        Rarity r = rollRarity(gemRarities, jobLevel + bonusLevels);
        ThreadLocalRandom rnd = ThreadLocalRandom.current();
        double perLevel = gems.getDouble("refining.purity.per-level", 0.8);
        // Same bounds as purityRange but not capped at 100 before the draw; the clamp after the
        // draw handles that.
        double min = gems.getDouble("refining.purity.min", 35) + perLevel * jobLevel;
        double max = gems.getDouble("refining.purity.max", 80) + perLevel * jobLevel;
        // min and max are put in order so a configuration with min above max still draws. Example
        // at level 50 with the defaults: the range is 75 to 120, and a draw of 110 plus a bonus of
        // 5 is clamped to 100 below.
        double purity = rnd.nextDouble(Math.min(min, max), Math.max(min, max) + 1e-9) + bonusPurity;
        // Rounded to a whole percent and kept within 1..100.
        purity = Math.max(1, Math.min(100, Math.round(purity)));
        // Raretes toujours pures ('refining.always-pure').
        if (r != null && gems.getStringList("refining.always-pure").contains(r.id())) purity = 100;
        // A null rarity, from an empty or all-zero tier table, produces an unrated gem whose
        // factor is 1.0 whatever purity was rolled.
        return createGem(gem, 1, r == null ? null : r.id(), purity);
    }

    /**
     * Outcomes of socket(); only OK changes the target item.
     */
    public enum SocketResult { OK, NOT_GEAR, NO_SOCKET, WRONG_TYPE, UNKNOWN_GEM, RAW }

    /** Sertit une gemme dans un emplacement libre. */
    public SocketResult socket(ItemStack target, ItemStack gemItem) {
        // Checks run in a fixed order: unknown gem, non-gear target, raw gem, category mismatch,
        // then full sockets, and the first failing check decides the result.
        String gemId = gemId(gemItem);
        Gem gem = gemId == null ? null : gemDefs.get(gemId);
        if (gem == null) return SocketResult.UNKNOWN_GEM;
        if (!isGear(target)) return SocketResult.NOT_GEAR;
        if (isRawGem(gemItem)) return SocketResult.RAW; // brute : passage au tailleur de pierre d'abord
        if (!gem.appliesTo().contains(category(target.getType()))) return SocketResult.WRONG_TYPE;
        ItemMeta meta = target.getItemMeta();
        var pdc = meta.getPersistentDataContainer();
        // Capacity is the count stored at forge time; gear without one has no sockets.
        int sockets = pdc.getOrDefault(kSockets, PersistentDataType.INTEGER, 0);
        List<String> list = gemsOf(pdc);
        // Filled entries count against it, so a 2-socket item that already holds 2 entries returns
        // NO_SOCKET.
        if (list.size() >= sockets) return SocketResult.NO_SOCKET;
        // Rarete et purete de la gemme, reprises dans l'entree de socket (voir gemFactor).
        var gp = gemItem.getItemMeta().getPersistentDataContainer();
        String rarity = gp.get(kGemRarity, PersistentDataType.STRING);
        double purity = gp.getOrDefault(kGemPurity, PersistentDataType.DOUBLE, -1.0);
        // Only the entry is appended; the gem item passed in is not changed here.
        list.add(new Socketed(gem.id(), rarity, purity).encode());
        // Entries are joined with commas in insertion order, which is the order refreshLore lists
        // the sockets.
        pdc.set(kGems, PersistentDataType.STRING, String.join(",", list));
        target.setItemMeta(meta);
        refreshLore(target);
        return SocketResult.OK;
    }

    /** Tire une gemme lachee en cassant un bloc cible, selon le metier et son niveau. */
    public Gem rollGemDrop(String jobId, int jobLevel, Material block, double extraChance) {
        var d = gems.getConfigurationSection("drops");
        // No drops section or no gem definitions means no drop.
        if (d == null || gemDefs.isEmpty()) return null;
        List<String> jobs = d.getStringList("jobs");
        // Exact job match against drops.jobs; an empty list lets every job roll, including a null
        // job.
        if (!jobs.isEmpty() && (jobId == null || !jobs.contains(jobId))) return null;
        boolean match = false;
        // Patterns are compiled again from drops.targets on every call.
        for (Pattern p : patterns(d.getStringList("targets"))) if (p.matcher(block.name()).matches()) { match = true; break; }
        if (!match) return null;
        // Linear chance: with the defaults at level 20 and no extra, 0.01 + 0.02 = 0.03, a 3%
        // roll.
        double chance = d.getDouble("base-chance", 0.01) + d.getDouble("chance-per-job-level", 0.001) * jobLevel + extraChance;
        ThreadLocalRandom r = ThreadLocalRandom.current();
        if (r.nextDouble() >= chance) return null;
        // Gem picked by weight, with negative weights counted as zero. The tiny floor keeps
        // nextDouble's bound positive, so when every weight is zero the walk finds nothing and
        // returns null.
        double total = gemDefs.values().stream().mapToDouble(g -> Math.max(0, g.weight())).sum();
        double x = r.nextDouble(Math.max(total, 1e-9));
        for (Gem g : gemDefs.values()) {
            x -= Math.max(0, g.weight());
            if (x < 0) return g;
        }
        return null;
    }

    /** Stats effectives (stats de l'equipement + gemmes serties). */
    public StatModifier modifiers(ItemStack item) {
        // Null for non-gear; equipped() checks isGear first, so it never adds null.
        if (!isGear(item)) return null;
        var pdc = item.getItemMeta().getPersistentDataContainer();
        // Starts from the decoded forged stats; each socket entry then adds its gem's stats scaled
        // by gem rarity and purity.
        StatModifier m = StatModifier.load(decode(pdc.get(kStats, PersistentDataType.STRING)));
        for (String entry : gemsOf(pdc)) {
            Socketed sg = Socketed.parse(entry);
            Gem g = gemDefs.get(sg.id());
            // Entries whose gem id is no longer defined are skipped.
            if (g != null) m.add(g.stats().scaled(gemFactor(sg.rarity(), sg.purity())));
        }
        return m;
    }

    private List<String> gemsOf(PersistentDataContainer pdc) {
        String raw = pdc.get(kGems, PersistentDataType.STRING);
        // Returns a new mutable list, empty for a missing or blank value, so socket() can append
        // to it.
        return raw == null || raw.isBlank() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(raw.split(",")));
    }

    /** Agregat des stats de forge portees par le joueur (main principale + bouclier + armure). */
    public StatModifier equipped(Player player) {
        // Les objets de forge ne boostent que s'ils sont EN MAIN (ou portes en armure / au bouclier),
        // pas simplement poses dans l'inventaire.
        StatModifier total = new StatModifier();
        PlayerInventory inv = player.getInventory();
        ItemStack hand = inv.getItemInMainHand();
        // The main hand counts only for non-armour categories, so a shield or armour piece held
        // there adds nothing.
        if (isGear(hand) && category(hand.getType()) != Category.ARMOR) total.add(modifiers(hand));
        // Worn armour slots count whatever the category of the item in them.
        for (EquipmentSlot slot : new EquipmentSlot[]{EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
            ItemStack it = inv.getItem(slot);
            if (isGear(it)) total.add(modifiers(it));
        }
        ItemStack off = inv.getItemInOffHand();
        // The off hand counts only for a shield; other gear there, such as a second sword, is
        // ignored.
        if (isGear(off) && off.getType() == Material.SHIELD) total.add(modifiers(off));
        return total;
    }

    /**
     * Signature de l'equipement porte (mains + armure) : materiau + infos de forge.
     * Change quand les objets de forge portes changent.
     */
    public int signature(Player player) {
        PlayerInventory inv = player.getInventory();
        int h = 1;
        for (ItemStack it : new ItemStack[]{inv.getItemInMainHand(), inv.getItemInOffHand(), inv.getHelmet(),
                inv.getChestplate(), inv.getLeggings(), inv.getBoots()}) {
            // Each of the six items in this fixed order adds its stats-string hash, socket-list
            // hash and material ordinal, combined with the usual 31 multiplier, and non-gear items
            // add 0. As a hash, an equal value means the gear is probably unchanged, not
            // certainly.
            h = 31 * h + (isGear(it) ? (it.getItemMeta().getPersistentDataContainer()
                    .getOrDefault(kStats, PersistentDataType.STRING, "").hashCode()
                    + gemsOf(it.getItemMeta().getPersistentDataContainer()).hashCode() + it.getType().ordinal()) : 0);
        }
        return h;
    }

    /** Reecrit le lore d'un objet a partir de ses stats + sockets. */
    public void refreshLore(ItemStack item) {
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return;
        var pdc = meta.getPersistentDataContainer();
        String rarityId = pdc.get(kRarity, PersistentDataType.STRING);
        // Non-gear items keep their lore untouched.
        if (rarityId == null) return;
        Rarity rarity = rarityById(rarityId);
        String uniqueId = pdc.get(kUnique, PersistentDataType.STRING);
        // A unique whose template is gone from forge.yml falls back to the normal coloured name.
        UniqueTemplate tpl = uniqueId == null ? null : uniques.get(uniqueId);
        // A rarity id missing from the configuration displays in white, with the raw id as its
        // label.
        String color = rarity == null ? "<white>" : rarity.color();

        // Normal gear keeps the client-translated material name, coloured by rarity and forced
        // non-italic.
        if (tpl != null) meta.displayName(Text.item(tpl.name()));
        else meta.displayName(Text.mm(color).append(Component.translatable(item.getType().translationKey()))
                .decorationIfAbsent(TextDecoration.ITALIC, TextDecoration.State.FALSE));

        // Lore order: rarity label, template lore, crafter, stat lines, then one line per socket.
        List<Component> lore = new ArrayList<>();
        lore.add(Text.item(rarity == null ? rarityId : rarity.label()));
        if (tpl != null) lore.addAll(Text.itemLore(tpl.lore()));
        String crafter = pdc.get(kCrafter, PersistentDataType.STRING);
        if (crafter != null) lore.add(plugin.messages().item("forge.crafted-by", Text.ph("player", crafter)));
        // Only the forged stats are listed here; gem contributions appear on each socket line
        // instead.
        List<String> statLines = StatModifier.load(decode(pdc.get(kStats, PersistentDataType.STRING))).describe();
        if (!statLines.isEmpty()) {
            lore.add(Component.empty());
            statLines.forEach(l -> lore.add(Text.item("<gray>• " + l)));
        }
        int sockets = pdc.getOrDefault(kSockets, PersistentDataType.INTEGER, 0);
        List<String> gemList = gemsOf(pdc);
        if (sockets > 0) {
            lore.add(Component.empty());
            // One line per socket slot: filled slots follow the stored entry order and the rest
            // show the empty marker, while entries beyond the socket count are not shown.
            for (int i = 0; i < sockets; i++) {
                if (i < gemList.size()) {
                    Socketed sg = Socketed.parse(gemList.get(i));
                    Gem g = gemDefs.get(sg.id());
                    String desc;
                    // An unknown gem id is shown as the raw id.
                    if (g == null) desc = sg.id();
                    else {
                        Rarity gr = gemRarityById(sg.rarity());
                        // Quality tag such as "[Epic · 87%]" in the tier colour; the percentage is
                        // left out when purity is negative.
                        String quality = gr == null ? "" : " " + gr.color() + "[" + Text.plain(gr.label())
                                + (sg.purity() >= 0 ? " · " + Math.round(sg.purity()) + "%" : "") + "]";
                        // Stats are scaled as in modifiers() and stripped of colour so the whole
                        // bracket keeps its dark grey.
                        desc = g.name() + quality + " <dark_gray>(" + String.join(", ",
                                stripColors(g.stats().scaled(gemFactor(sg.rarity(), sg.purity())).describe())) + ")";
                    }
                    // The filled and empty markers can be set in gems.yml.
                    lore.add(Text.item(gems.getString("socket-filled", "<white>◆ ") + desc));
                } else lore.add(Text.item(gems.getString("socket-empty", "<dark_gray>◇ Emplacement de gemme libre")));
            }
        }
        meta.lore(lore);
        item.setItemMeta(meta);
    }

    private static List<String> stripColors(List<String> lines) {
        List<String> out = new ArrayList<>();
        for (String l : lines) out.add(Text.plain(l));
        return out;
    }
}
