package fr.ixnovan.cykclasses.content;

import java.util.List;
import java.util.Map;

/** Définition d'un objet du kit de départ. */
public record KitItem(String item, int amount, String slot, String name,
                      List<String> lore, Map<String, Integer> enchants, boolean unbreakable,
                      String itemModel) {}
