// Stand-in for the Paper API (org.bukkit.entity.EntityType): only what this plug-in calls.
package org.bukkit.entity;

import java.util.Locale;

import net.kyori.adventure.translation.Translatable;
import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public enum EntityType implements Keyed, Translatable {
    PLAYER, ZOMBIE, ZOMBIE_VILLAGER, HUSK, DROWNED, SKELETON, STRAY, WITHER_SKELETON, BOGGED, PHANTOM,
    ZOMBIFIED_PIGLIN, ZOGLIN, WITHER, SKELETON_HORSE, ZOMBIE_HORSE, PARCHED, CAMEL_HUSK,
    COW, PIG, SHEEP, CHICKEN, WOLF, HORSE, CREEPER, SPIDER, ENDERMAN, VILLAGER,
    ARROW, TEXT_DISPLAY, ITEM, ARMOR_STAND, BLAZE, WARDEN, ENDER_DRAGON;

    @Override
    public NamespacedKey getKey() {
        return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
    }

    @Override
    public String translationKey() {
        return "entity.minecraft." + name().toLowerCase(Locale.ROOT);
    }
}
