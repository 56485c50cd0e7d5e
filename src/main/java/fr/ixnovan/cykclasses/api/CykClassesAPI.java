/*
 * Static facade for other plugins. Each call fetches the running plugin through
 * `CykClasses.instance()` and delegates to one of its services, so these methods throw
 * `NullPointerException` before enable or after disable, when the instance is null.
 */
package fr.ixnovan.cykclasses.api;

import fr.ixnovan.cykclasses.CykClasses;
import fr.ixnovan.cykclasses.data.PlayerProfile;
import fr.ixnovan.cykclasses.model.RpgClass;
import fr.ixnovan.cykclasses.skill.SkillExecutor;

import org.bukkit.entity.Player;

/**
 * Façade pour les autres plugins (et pour s'abstraire des classes internes).
 */
public final class CykClassesAPI {

    /**
     * Private constructor, because the class only holds static methods.
     */
    private CykClassesAPI() {
    }

    private static CykClasses plugin() {
        return CykClasses.instance();
    }

    public static PlayerProfile getProfile(Player player) {
        return plugin().profiles().get(player);
    }

    public static RpgClass getClass(Player player) {
        return plugin().classes().effective(getProfile(player));
    }

    public static int getLevel(Player player) {
        return getProfile(player).getLevel();
    }

    public static double getMana(Player player) {
        return getProfile(player).getMana();
    }

    public static void setMana(Player player, double mana) {
        PlayerProfile p = getProfile(player);
        // Mana is capped only from above, at the profile's maximum. For example, with a maximum of
        // 100, `setMana(150)` stores 100.
        p.setMana(Math.min(mana, plugin().stats().maxMana(p)));
    }

    public static void addXp(Player player, double xp) {
        plugin().levels().addXp(player, xp);
    }

    public static boolean castSkill(Player player, String skillId) {
        return plugin().skills().cast(player, skillId);
    }

    /** Enregistre un type custom d'action de compétence. */
    public static void registerSkillType(String type, SkillExecutor executor) {
        plugin().skills().register(type, executor);
    }
}
