/*
 * Describes one class drawback read from a YAML map. A drawback has a type and multiplier, filter
 * lists for causes, materials, damagers, targets and attack kinds, permanent effects,
 * periodic-damage settings and a FlawCondition. load turns a raw map into a Flaw, or returns null
 * when the type is missing or unknown, and reuses FlawCondition's helpers to parse lists and
 * patterns. At runtime, active checks the condition against a player, while matches, matchesCause
 * and matchesName apply the filters; an empty filter list accepts everything.
 */
package fr.ixnovan.cykclasses.model;

import fr.ixnovan.cykclasses.content.PermanentEffect;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/**
 * Défaut / désavantage, déclaré en YAML. Polyvalent : combine un type
 * (multiplicateur appliqué), des effets permanents, des déclencheurs
 * (dégâts donnés/reçus filtrés) et un tique (dégâts récurrents).
 */
public final class Flaw {

    public enum Type {
        DAMAGE_TAKEN,
        DAMAGE_DEALT,
        FORBIDDEN_ARMOR,
        WEAPON_PENALTY,
        WATER_WEAKNESS,
        SUNLIGHT_WEAKNESS,
        HUNGER,
        HEALING_REDUCTION,
        DARKNESS_MANA_BLOCK,
        MANA_REGEN,
        EFFECT,
        PERIODIC_DAMAGE
    }

    /**
     * Attack categories used by the kinds filter. Config names are matched case-insensitively, and
     * unknown ones are dropped during load.
     */
    public enum Kind { MELEE, RANGED, SKILL }

    public final Type type;
    public final String description;
    public final double multiplier;

    public final List<String> causes;          // raisons de dégâts (vide = toutes)
    /**
     * Holds upper-cased wildcard patterns built by FlawCondition.patterns. An empty list matches
     * every name in matchesName.
     */
    public final List<Pattern> materials;
    public final List<Pattern> damagers;       // entités qui infligent
    public final List<Pattern> targets;        // entités qui subissent
    public final List<Kind> kinds;
    public final List<PermanentEffect> effects;

    public final double damage;                // dégâts du tique (PERIODIC_DAMAGE)
    public final double interval;              // intervalle entre deux tiques (min 1)
    public final int fireTicks;                // flammes posées à chaque tique
    public final FlawCondition condition;

    private Flaw(Type type, String description, double multiplier, List<String> causes,
                 List<Pattern> materials, List<Pattern> damagers, List<Pattern> targets,
                 List<Kind> kinds, List<PermanentEffect> effects,
                 double damage, double interval, int fireTicks, FlawCondition condition) {
        this.type = type;
        this.description = description;
        this.multiplier = multiplier;
        this.causes = causes;
        this.materials = materials;
        this.damagers = damagers;
        this.targets = targets;
        this.kinds = kinds;
        this.effects = effects;
        this.damage = damage;
        this.interval = interval;
        this.fireTicks = fireTicks;
        this.condition = condition;
    }

    /** Charge un défaut depuis une map YAML (entrée de la liste {@code flaws}). */
    public static Flaw load(Map<?, ?> raw) {
        // A missing type makes the whole entry invalid, and the caller receives null.
        Object t = raw.get("type");
        if (t == null) return null;
        Type type;
        try {
            // Type names are case-insensitive, so "water_weakness" resolves to WATER_WEAKNESS.
            type = Type.valueOf(String.valueOf(t).toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) { return null; }  // type inconnu

        // When no description is given, the enum name serves as the label.
        String description = raw.containsKey("description")
                ? String.valueOf(raw.get("description")) : type.name();
        // A missing or non-numeric multiplier defaults to 1.0, which is neutral for a multiplier.
        double multiplier = raw.get("multiplier") instanceof Number n ? n.doubleValue() : 1.0;

        List<String> causes = new ArrayList<>();
        // Causes are stored upper-cased so that matchesCause can compare them case-insensitively.
        FlawCondition.strings(raw.get("causes")).forEach(s -> causes.add(s.toUpperCase(Locale.ROOT)));

        List<Kind> kinds = new ArrayList<>();
        for (String s : FlawCondition.strings(raw.get("kinds"))) {
            // Unknown kind names are skipped silently instead of invalidating the whole flaw.
            try { kinds.add(Kind.valueOf(s.toUpperCase(Locale.ROOT))); }
            catch (IllegalArgumentException ignored) {}
        }
        double damage = raw.get("damage") instanceof Number n ? n.doubleValue() : 1.0;
        // A given interval is floored at 1, so 0.5 becomes 1; an absent interval is 2.0. Damage
        // defaults to 1.0 and fire ticks default to 0.
        double interval = raw.get("interval") instanceof Number n ? Math.max(1, n.doubleValue()) : 2.0;
        int fireTicks = raw.get("fire-ticks") instanceof Number n ? n.intValue() : 0;

        return new Flaw(type, description, multiplier, causes,
                FlawCondition.patterns(raw.get("materials")),
                FlawCondition.patterns(raw.get("damagers")),
                FlawCondition.patterns(raw.get("targets")),
                kinds,
                PermanentEffect.parse(FlawCondition.strings(raw.get("effects"))),
                damage, interval, fireTicks,
                FlawCondition.load(raw.get("conditions")));
    }

    /**
     * Reads only the section's direct values. A nested conditions section therefore stays a
     * section object, which FlawCondition.load accepts.
     */
    public static Flaw load(ConfigurationSection section) {
        return section == null ? null : load(section.getValues(false));
    }

    /** Vrai si le défaut est actuellement actif pour ce joueur (conditions). */
    public boolean active(Player player) {
        // condition is never null for a Flaw built by load, because FlawCondition.load returns
        // ALWAYS instead of null.
        return condition.test(player);
    }

    public boolean matches(Material material) {
        // A null material never matches, even when the materials list is empty.
        return material != null && matchesName(materials, material.name());
    }

    public boolean matchesCause(String cause) {
        // An empty causes list accepts any cause. The cause must be non-null because it is
        // upper-cased before the lookup.
        return causes.isEmpty() || causes.contains(cause.toUpperCase(Locale.ROOT));
    }

    /**
     * Returns true if any non-null name fully matches any pattern; this is a whole-string match,
     * not a substring search. An empty pattern list accepts everything, even when no names are
     * passed. Names are upper-cased to line up with the upper-case patterns.
     */
    public static boolean matchesName(List<Pattern> patterns, String... names) {
        if (patterns.isEmpty()) return true;
        for (String name : names) {
            if (name == null) continue;
            String upper = name.toUpperCase(Locale.ROOT);
            for (Pattern p : patterns) if (p.matcher(upper).matches()) return true;
        }
        return false;
    }
}
