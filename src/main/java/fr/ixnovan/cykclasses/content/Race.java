package fr.ixnovan.cykclasses.content;

import fr.ixnovan.cykclasses.model.Flaw;
import fr.ixnovan.cykclasses.model.StatModifier;

import java.util.List;
import java.util.Map;

import org.bukkit.Material;

/** Race : modificateurs, défauts, effets permanents, recommandations et pénalités de classe/sous-classe. */
public record Race(String id, String name, Material icon, List<String> description,
                   StatModifier modifiers, List<Flaw> flaws, List<PermanentEffect> effects,
                   List<String> recommended,
                   Map<String, Affinity> penalties) {

    /** Pénalité (ou bonus) appliquée quand cette race joue la classe concernée. */
    public record Affinity(String description, StatModifier modifiers, List<Flaw> flaws) {}

    /** Pénalité applicable pour ce couple race/classe (sous-classe prioritaire). */
    public Affinity penaltyFor(String classId, String subclassId) {
        // A subclass entry wins over the class entry; with no subclass entry, the class entry is
        // used, for example subclass absent gives penalties.get(classId).
        if (subclassId != null && penalties.containsKey(subclassId)) {
            return penalties.get(subclassId);
        }
        // Returns null when no class is given or no entry exists, so callers must handle null.
        return classId == null ? null : penalties.get(classId);
    }
}
