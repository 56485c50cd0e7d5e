/*
 * Hands a cast over to MythicMobs: it runs the named skill given in the skill definition at the
 * configured power. It returns false, after a log warning or a player message, when the skill name
 * is missing, when MythicMobs is unavailable, or when the cast reports failure.
 */
package fr.ixnovan.cykclasses.skill.impl;

import fr.ixnovan.cykclasses.skill.SkillContext;
import fr.ixnovan.cykclasses.skill.SkillService;
import fr.ixnovan.cykclasses.util.Text;

/** Pont vers MythicMobs : exécute une compétence MythicMobs existante. */
public final class MythicSkills {

    private MythicSkills() {}

    public static void register(SkillService s) {
        s.register("MYTHIC", MythicSkills::mythic);
    }

    private static boolean mythic(SkillContext c) {
        String skill = c.def().s("skill", null);
        // A missing or blank name is a configuration error, so it is logged with the skill id
        // rather than shown to the player.
        if (skill == null || skill.isBlank()) {
            c.plugin().getLogger().warning(
                    "Compétence " + c.def().id + " : paramètre 'skill' manquant (type MYTHIC).");
            return false;
        }
        // A null integration means MythicMobs is not present, so the player is told the skill
        // needs it.
        if (c.plugin().mythic() == null) {
            c.player().sendMessage(Text.mm("<red>Cette compétence nécessite MythicMobs."));
            return false;
        }
        // The power is narrowed to float because that is the type castSkill takes.
        float power = (float) c.d("power", 1.0);
        boolean ok = c.plugin().mythic().castSkill(c.player(), skill, power);
        if (!ok) {
            c.plugin().getLogger().warning("Compétence MythicMobs introuvable ou échouée : " + skill);
        }
        return ok;
    }
}
