/*
 * Tells whether an entity counts as undead for holy damage by looking up its type in a fixed set
 * of names.
 */
package fr.ixnovan.cykclasses.skill.impl;

import java.util.Locale;
import java.util.Set;

import org.bukkit.entity.Entity;

/** Détection des morts-vivants (dégâts sacrés). */
final class UndeadCheck {

    private static final Set<String> UNDEAD = Set.of(
            "zombie", "zombie_villager", "husk", "drowned", "skeleton", "stray",
            "wither_skeleton", "bogged", "phantom", "zombified_piglin", "zoglin",
            "wither", "skeleton_horse", "zombie_horse", "parched", "camel_husk");

    private UndeadCheck() {}

    static boolean isUndead(Entity entity) {
        // Compares only the key path, without the namespace and in lowercase; any type missing
        // from the set returns false.
        return UNDEAD.contains(entity.getType().getKey().getKey().toLowerCase(Locale.ROOT));
    }
}
