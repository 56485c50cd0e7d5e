package fr.ixnovan.cykclasses.content;

import fr.ixnovan.cykclasses.model.StatModifier;

import java.util.List;
import java.util.Map;

import org.bukkit.Material;

/** Talent de l'arbre de compétences. */
public record TreeNode(String id, String name, Material icon, List<String> description,
                       int x, int y, int maxRank, int cost,
                       List<String> requires, int requiredLevel, String requiredSubclass,
                       StatModifier modifiers, Map<String, SkillMod> skillMods) {
}
