package fr.ixnovan.cykclasses.util;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Construction fluide des icônes de menus (nom et lore en MiniMessage, brillance).
 */
public final class ItemBuilder {

    private final ItemStack item;
    private final ItemMeta meta;
    private final List<Component> lore = new ArrayList<>();

    public ItemBuilder(Material material) {
        item = new ItemStack(material);
        meta = item.getItemMeta();
    }

    public ItemBuilder name(String miniMessage) {
        meta.displayName(Text.item(miniMessage));
        return this;
    }

    /** Ajoute une ligne de lore ; les trois formes s'ajoutent à la suite. */
    public ItemBuilder lore(String miniMessage) {
        return lore(Text.item(miniMessage));
    }

    public ItemBuilder lore(Component line) {
        lore.add(line);
        return this;
    }

    public ItemBuilder lore(List<Component> lines) {
        lore.addAll(lines);
        return this;
    }

    public ItemBuilder glow(boolean glow) {
        if (glow) meta.setEnchantmentGlintOverride(true);
        return this;
    }

    public ItemStack build() {
        meta.lore(lore);
        item.setItemMeta(meta);
        return item;
    }

    /** Matériau par son nom (insensible à la casse), ou {@code fallback} s'il est absent ou inconnu. */
    public static Material material(String name, Material fallback) {
        Material m = name == null ? null : Material.matchMaterial(name);
        return m == null ? fallback : m;
    }
}
