package fr.ixnovan.cykclasses.content;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Restriction d'un objet (arme, armure, consommable) : quels usages (attaquer,
 * tirer, utiliser, porter), gatée par classe, race, métier ou niveau/attribut minimal.
 */
public record ItemRule(
        String id,
        List<Pattern> materials,                // motifs de noms de Material
        List<Pattern> customIds,                // motifs d'ids d'objets personnalisés
        List<String> nameContains,              // fragments du nom d'affichage
        List<String> loreContains,              // fragments du lore
        List<String> classes,
        List<String> races,
        List<String> jobs,
        int minLevel,
        Map<String, Integer> minAttributes,     // attribut -> minimum
        Set<Use> blocked,
        String message) {

    /**
     * The record only declares which uses exist; it holds no check of its own, so any use listed
     * in blocked is refused once a gate is not met.
     */
    public enum Use { ATTACK, SHOOT, USE, WEAR }
}
