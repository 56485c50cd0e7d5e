/*
 * Models a player class loaded from config and resolves what a subclass inherits. load parses
 * stats, flaws, skills, requirements and display fields, then loads subclasses one level deep,
 * passing itself as their parent. The accessors rebuild the merged views on each call. Skills
 * merge with the child's entries overriding the parent's. Flaws and weakness ids append the
 * child's entries after the parent's unless inherit-flaws is false. Stats already contain the
 * parent's values from load, while requirements are never inherited.
 */
package fr.ixnovan.cykclasses.model;

import fr.ixnovan.cykclasses.util.ItemBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;

/** Une classe (ou sous-classe) de joueur. Les sous-classes héritent du parent. */
public final class RpgClass {

    public final String id;
    public final String name;
    public final Material icon;
    public final List<String> description;
    public final RpgClass parent;
    /**
     * Already merged with the parent's stats by ClassStats.load, so reading it needs no further
     * inheritance step.
     */
    public final ClassStats stats;

    private final List<Flaw> ownFlaws;
    private final boolean inheritFlaws;
    private final List<String> ownWeaknesses;
    private final Map<String, SkillDefinition> ownSkills;
    private final List<Requirement> requirements;
    /**
     * Filled only by load after construction, keyed by the lower-cased subclass id in config
     * order.
     */
    private final Map<String, RpgClass> subclasses = new LinkedHashMap<>();

    private RpgClass(String id, String name, Material icon, List<String> description, RpgClass parent,
                     ClassStats stats, List<Flaw> ownFlaws, boolean inheritFlaws,
                     List<String> ownWeaknesses, Map<String, SkillDefinition> ownSkills,
                     List<Requirement> requirements) {
        this.id = id;
        this.name = name;
        this.icon = icon;
        this.description = description;
        this.parent = parent;
        this.stats = stats;
        this.ownFlaws = ownFlaws;
        this.inheritFlaws = inheritFlaws;
        this.ownWeaknesses = ownWeaknesses;
        this.ownSkills = ownSkills;
        this.requirements = requirements;
    }

    public static RpgClass load(String id, ConfigurationSection s, RpgClass parent, Logger log) {
        // A missing stats section yields the parent's stats, or DEFAULT for a top-level class.
        ClassStats stats = ClassStats.load(s.getConfigurationSection("stats"),
                parent == null ? null : parent.stats);

        List<Flaw> flaws = new ArrayList<>();
        for (Map<?, ?> raw : s.getMapList("flaws")) {
            Flaw f = Flaw.load(raw);
            // Invalid entries are logged and skipped, so a bad flaw does not stop the class from
            // loading.
            if (f == null) log.warning("Défaut invalide dans la classe " + id + " : " + raw);
            else flaws.add(f);
        }

        Map<String, SkillDefinition> skills = new LinkedHashMap<>();
        ConfigurationSection skillSec = s.getConfigurationSection("skills");
        if (skillSec != null) {
            for (String key : skillSec.getKeys(false)) {
                ConfigurationSection sk = skillSec.getConfigurationSection(key);
                if (sk != null) {
                    // Skills are keyed by the definition's id. A later definition with the same id
                    // replaces the earlier value but keeps its position in the LinkedHashMap.
                    SkillDefinition def = SkillDefinition.load(key, sk);
                    skills.put(def.id, def);
                }
            }
        }

        List<Requirement> reqs = new ArrayList<>();
        for (Map<?, ?> raw : s.getMapList("requirements")) {
            Requirement r = Requirement.load(raw);
            if (r == null) log.warning("Condition invalide dans la classe " + id + " : " + raw);
            else reqs.add(r);
        }

        // The id is lower-cased, the name defaults to the config key, and weakness ids are
        // lower-cased.
        RpgClass rc = new RpgClass(
                id.toLowerCase(Locale.ROOT),
                s.getString("name", id),
                ItemBuilder.material(s.getString("icon"), Material.BOOK),
                s.getStringList("description"),
                parent, stats, flaws,
                s.getBoolean("inherit-flaws", true),
                s.getStringList("weaknesses").stream().map(w -> w.toLowerCase(Locale.ROOT)).toList(),
                skills, reqs);

        // Sous-classes (un seul niveau de profondeur)
        ConfigurationSection subs = s.getConfigurationSection("subclasses");
        // Subclasses are read only for top-level classes, so a subclasses section inside a
        // subclass is ignored and nesting stops at one level.
        if (subs != null && parent == null) {
            for (String key : subs.getKeys(false)) {
                ConfigurationSection sub = subs.getConfigurationSection(key);
                if (sub != null) {
                    // The child receives rc as its parent, so its stats load on top of rc's
                    // already-merged stats.
                    RpgClass child = load(key, sub, rc, log);
                    rc.subclasses.put(child.id, child);
                }
            }
        }
        return rc;
    }

    public boolean isSubclass() {
        return parent != null;
    }

    public RpgClass root() {
        // Because nesting stops at one level, a subclass's parent is always the root.
        return parent == null ? this : parent;
    }

    /** Compétences effectives (héritage parent → enfant, l'enfant écrase). */
    public Map<String, SkillDefinition> skills() {
        // A top-level class gets a read-only view of its own skills. A subclass gets a new mutable
        // map on each call, filled with the parent's entries first and then its own.
        if (parent == null) return Collections.unmodifiableMap(ownSkills);
        Map<String, SkillDefinition> all = new LinkedHashMap<>(parent.skills());
        all.putAll(ownSkills);
        return all;
    }

    /** Compétences propres à cette (sous-)classe. */
    public Map<String, SkillDefinition> ownSkills() {
        return Collections.unmodifiableMap(ownSkills);
    }

    /** Défauts effectifs (hérités selon la config). */
    public List<Flaw> flaws() {
        // Setting inherit-flaws to false cuts the chain, so the subclass sees only its own flaws.
        // Otherwise the parent's flaws come first.
        if (parent == null || !inheritFlaws) return Collections.unmodifiableList(ownFlaws);
        List<Flaw> all = new ArrayList<>(parent.flaws());
        all.addAll(ownFlaws);
        return all;
    }

    public List<String> weaknessIds() {
        // Weaknesses follow the same inherit-flaws switch as flaws. For a top-level class, the
        // stored list is returned directly; it was built by Stream.toList and is unmodifiable.
        if (parent == null || !inheritFlaws) return ownWeaknesses;
        List<String> all = new ArrayList<>(parent.weaknessIds());
        all.addAll(ownWeaknesses);
        return all;
    }

    public List<Requirement> requirements() {
        return Collections.unmodifiableList(requirements);
    }

    public Map<String, RpgClass> subclasses() {
        return Collections.unmodifiableMap(subclasses);
    }
}
