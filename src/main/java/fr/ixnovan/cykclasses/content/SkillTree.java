package fr.ixnovan.cykclasses.content;

import java.util.Map;

/** Arbre de compétences d'une classe. */
public record SkillTree(String classId, String title, Map<String, TreeNode> nodes) {
}
