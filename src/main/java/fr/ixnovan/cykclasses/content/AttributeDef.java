package fr.ixnovan.cykclasses.content;

import fr.ixnovan.cykclasses.model.StatModifier;

import java.util.List;

import org.bukkit.Material;

/** Attribut (attributes.yml) : bonus de stats par point investi, jusqu'à {@code max} points. */
public record AttributeDef(String id, String name, Material icon, List<String> description,
                           int max, StatModifier perPoint) {}
