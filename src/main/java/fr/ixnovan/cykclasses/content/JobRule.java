package fr.ixnovan.cykclasses.content;

import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.bukkit.Material;
import org.bukkit.entity.EntityType;

/**
 * Restrictions liées aux métiers : qui a le droit d'accomplir une action
 * (casser, placer, fabriquer, interagir…) sur une cible donnée.
 */
public record JobRule(Action action, List<Pattern> targets, List<String> jobs,
                      String message, int minLevel, String display) {

    /**
     * Adding a constant here changes nothing until some caller checks rules for that action.
     */
    public enum Action { BREAK, PLACE, CRAFT, INTERACT_BLOCK, FISH, BREED, TAME,
                         SMELT, ENCHANT, BREW, REFINE }

    /**
     * A null material never matches, even for a rule without targets.
     */
    public boolean matches(Material material) {
        if (material == null) return false;
        return matches(material.name());
    }

    /**
     * A null entity type never matches, even for a rule without targets.
     */
    public boolean matches(EntityType type) {
        if (type == null) return false;
        return matches(type.name());
    }

    /** Correspond-elle à ce nom (Material, type d'entité…) ? Sans cible, tout correspond. */
    public boolean matches(String name) {
        if (targets.isEmpty()) return true;
        // Locale.ROOT keeps upper-casing stable whatever the server locale; patterns must be upper
        // case and match the whole name.
        String upper = name.toUpperCase(Locale.ROOT);
        for (Pattern p : targets) if (p.matcher(upper).matches()) return true;
        return false;
    }
}
