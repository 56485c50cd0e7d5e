package fr.ixnovan.cykclasses.skill;

/**
 * Logique d'une compétence. Retourne {@code false} pour ne PAS consommer le mana
 * ni démarrer le cooldown (par exemple : aucune cible à portée).
 *
 * S'enregistre par type via {@link SkillService#register(String, SkillExecutor)}.
 */
@FunctionalInterface
public interface SkillExecutor {
    /**
     * An exception thrown here is caught by SkillService.cast and treated as false.
     */
    boolean cast(SkillContext ctx);
}
