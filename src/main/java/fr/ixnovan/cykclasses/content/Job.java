package fr.ixnovan.cykclasses.content;

import fr.ixnovan.cykclasses.model.StatModifier;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.bukkit.Material;

/** Métier / profession. */
public record Job(String id, String name, Material icon, List<String> description,
                  StatModifier modifiers, List<PermanentEffect> effects, List<XpSource> xpSources,
                  Map<String, Specialization> specializations) {

    /** Spécialisation (sous-métier), accessible à partir d'un niveau minimal. */
    public record Specialization(String id, String name, Material icon, List<String> description,
                                 int minLevel, StatModifier modifiers, List<PermanentEffect> effects,
                                 List<Bonus> bonuses) {}

    /**
     * Bonus appliqués sur une catégorie d'objets du métier :
     * <ul>
     *   <li>{@code rarityLevels} : niveaux de rareté supplémentaires ;</li>
     *   <li>{@code power} : bonus de puissance ;</li>
     *   <li>{@code xpMultiplier} : multiplicateur d'XP gagnée ;</li>
     *   <li>{@code purity} : bonus de pureté ;</li>
     *   <li>{@code gemChance} : chance d'ajouter une gemme.</li>
     * </ul>
     * Une liste de cibles vide correspond à tout.
     */
    public record Bonus(List<Pattern> targets, int rarityLevels, double power, double xpMultiplier,
                        double purity, double gemChance) {
        /**
         * Targets are matched against the upper-cased name with full-match semantics, so patterns
         * must be written in upper case and cover the whole name; an empty target list matches
         * every name.
         */
        public boolean matches(String name) {
            if (targets.isEmpty()) return true;
            String upper = name.toUpperCase(Locale.ROOT);
            for (Pattern p : targets) if (p.matcher(upper).matches()) return true;
            return false;
        }
    }

    /** Cumul des bonus applicables à un objet ; {@code NONE} = aucun bonus. */
    public record BonusTotal(int rarityLevels, double power, double xpMultiplier,
                             double purity, double gemChance) {
        /**
         * The neutral total: additive bonuses start at 0, while xpMultiplier starts at 1 so that
         * multiplying by it leaves gained XP unchanged.
         */
        public static final BonusTotal NONE = new BonusTotal(0, 0, 1, 0, 0);
    }

    /**
     * An XP source with no targets grants its xp for every target of its action.
     */
    public record XpSource(JobRule.Action action, List<Pattern> targets, double xp) {
        /**
         * Same rule as Bonus.matches: upper-case full match, empty list matches all.
         */
        public boolean matches(String name) {
            if (targets.isEmpty()) return true;
            String upper = name.toUpperCase(Locale.ROOT);
            for (Pattern p : targets) if (p.matcher(upper).matches()) return true;
            return false;
        }
    }
}
