/*
 * Defines a character trait as an immutable record whose rarity enum carries a tagged display
 * label, and whose unique() helper reports whether that rarity is UNIQUE.
 */
package fr.ixnovan.cykclasses.content;

import fr.ixnovan.cykclasses.model.Flaw;
import fr.ixnovan.cykclasses.model.StatModifier;

import java.util.List;

/** Trait de caractère d'un personnage. */
public record Trait(String id, String name, List<String> description, Rarity rarity, Kind kind,
                    double weight, StatModifier modifiers, List<Flaw> flaws,
                    List<PermanentEffect> effects, List<String> conflicts) {

    public enum Kind { POSITIVE, NEGATIVE, MIXED }

    /**
     * The declaration order runs from COMMON to UNIQUE, so ordinal() and compareTo() follow that
     * order.
     */
    public enum Rarity {
        COMMON("<white>Commun"),
        UNCOMMON("<green>Peu commun"),
        RARE("<aqua>Rare"),
        EPIC("<light_purple>Épique"),
        UNIQUE("<gold><bold>UNIQUE</bold>");

        /**
         * Display text that starts with angle-bracket tags, e.g. "<green>Peu commun" for UNCOMMON.
         */
        public final String label;
        Rarity(String label) { this.label = label; }
    }

    /** Vrai si le trait est de rareté unique. */
    public boolean unique() { return rarity == Rarity.UNIQUE; }
}
