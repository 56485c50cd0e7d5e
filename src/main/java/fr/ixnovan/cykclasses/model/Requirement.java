/*
 * Represents one condition for unlocking a class and measures a player's progress toward it. load
 * builds it from a YAML map, lower-cases the target and generates a French description when none
 * is given; it returns null for a missing or unknown type. progress reads the relevant value from
 * the PlayerProfile, or from the player for PERMISSION. goal supplies the threshold, and isMet
 * compares the two.
 */
package fr.ixnovan.cykclasses.model;

import fr.ixnovan.cykclasses.data.PlayerProfile;

import java.util.Locale;
import java.util.Map;

import org.bukkit.entity.Player;

/** Condition d'accès à une classe (niveau, kills, compteur, usage de skill, permission). */
public final class Requirement {

    public enum Type { LEVEL, KILLS, SKILL_USES, COUNTER, PERMISSION }

    public final Type type;
    public final String target;   // entité/skill/compteur/permission ; "any" = total
    public final double amount;
    public final String description;

    public Requirement(Type type, String target, double amount, String description) {
        this.type = type;
        this.target = target;
        this.amount = amount;
        this.description = description;
    }

    /** Charge une condition depuis une map YAML (entrée de la liste {@code requirements}). */
    public static Requirement load(Map<?, ?> raw) {
        Object t = raw.get("type");
        if (t == null) return null;
        Type type;
        try {
            type = Type.valueOf(String.valueOf(t).toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) { return null; }

        // Targets are lower-cased, so "Zombie" and "zombie" look up the same profile entry. A
        // missing target becomes "any", meaning the total.
        String target = raw.containsKey("target")
                ? String.valueOf(raw.get("target")).toLowerCase(Locale.ROOT) : "any";
        // A missing or non-numeric amount counts as 1.
        double amount = raw.get("amount") instanceof Number n ? n.doubleValue() : 1;
        String description = raw.containsKey("description")
                ? String.valueOf(raw.get("description")) : defaultDescription(type, target, amount);
        return new Requirement(type, target, amount, description);
    }

    private static String defaultDescription(Type type, String target, double amount) {
        // The amount is truncated for display, so 2.5 kills shows as "Tuer 2 ...".
        long a = (long) amount;
        return switch (type) {
            case LEVEL -> "Atteindre le niveau " + a;
            case KILLS -> "Tuer " + a + " " + ("any".equals(target) ? "créatures" : target);
            case SKILL_USES -> "Utiliser " + ("any".equals(target) ? "des compétences" : target) + " " + a + " fois";
            case COUNTER -> target + " : " + a;
            case PERMISSION -> "Permission requise";
        };
    }

    public double progress(PlayerProfile profile, Player player) {
        return switch (type) {
            case LEVEL -> profile.getLevel();
            case KILLS -> "any".equals(target) ? profile.totalKills() : profile.getKills(target);
            case SKILL_USES -> "any".equals(target) ? profile.totalSkillUses() : profile.getSkillUses(target);
            case COUNTER -> profile.getCounter(target);
            // Yields 1 or 0, and a null player counts as lacking the permission. The permission
            // node checked is the lower-cased target.
            case PERMISSION -> player != null && player.hasPermission(target) ? 1 : 0;
        };
    }

    public double goal() {
        // PERMISSION ignores amount and always needs a progress of 1.
        return type == Type.PERMISSION ? 1 : amount;
    }

    public boolean isMet(PlayerProfile profile, Player player) {
        // Met when progress reaches or exceeds the goal; for example, level 10 against an amount
        // of 10 passes.
        return progress(profile, player) >= goal();
    }
}
