// Stand-in for the Paper API (org.bukkit.Registry): only what this plug-in calls.
package org.bukkit;

import org.bukkit.enchantments.Enchantment;
import org.bukkit.potion.PotionEffectType;

public interface Registry<T extends Keyed> {
    Registry<Enchantment> ENCHANTMENT = Enchantment::getByKey;
    Registry<PotionEffectType> EFFECT = PotionEffectType::getByKey;

    T get(NamespacedKey key);
}
