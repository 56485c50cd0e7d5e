package fr.ixnovan.cykclasses.content;

import fr.ixnovan.cykclasses.model.Flaw;
import fr.ixnovan.cykclasses.model.StatModifier;

import java.util.List;
import java.util.Map;

import org.bukkit.Material;

/**
 * Faiblesse de personnage, tirée au sort selon un poids, avec filtres
 * de races/classes autorisées ou exclues, poids par race et par classe,
 * sévérité et modificateurs.
 */
public record Weakness(String id, String name, Material icon, List<String> description,
                       String severity, double weight,
                       List<String> races, List<String> classes,
                       List<String> excludeRaces, List<String> excludeClasses,
                       Map<String, Double> raceWeights, Map<String, Double> classWeights,
                       StatModifier modifiers, List<Flaw> flaws,
                       List<PermanentEffect> effects, List<String> conflicts) {

    /**
     * Poids effectif pour ce couple race/classe, ou 0 si la faiblesse est
     * exclue par les filtres (races/classes autorisées ou exclues).
     * Un poids absent de {@code raceWeights}/{@code classWeights} vaut 1 ;
     * les poids se multiplient.
     */
    public double weightFor(String raceId, String classId, String subclassId) {
        // A non-empty allow list excludes a missing race outright.
        if (!races.isEmpty() && (raceId == null || !races.contains(raceId))) return 0;
        // Class filter passes if either the class or the subclass is listed.
        if (!classes.isEmpty()
                && !classes.contains(classId)
                && (subclassId == null || !classes.contains(subclassId))) return 0;
        if (raceId != null && excludeRaces.contains(raceId)) return 0;
        // Exclusions apply to both the class and the subclass.
        if (excludeClasses.contains(classId)
                || (subclassId != null && excludeClasses.contains(subclassId))) return 0;

        // A negative base weight counts as 0, so excluded and negative weights behave the same.
        double w = Math.max(0, weight);
        if (raceId != null) w *= raceWeights.getOrDefault(raceId, 1.0);
        // Weights multiply: base 2, race 0.5, class 3 gives 3.0; a subclass weight multiplies in
        // on top.
        w *= classWeights.getOrDefault(classId, 1.0);
        if (subclassId != null) w *= classWeights.getOrDefault(subclassId, 1.0);
        return w;
    }
}
