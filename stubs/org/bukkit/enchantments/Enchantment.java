// Stand-in for the Paper API (org.bukkit.enchantments.Enchantment): only what this plug-in calls.
package org.bukkit.enchantments;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

/** The vanilla enchantments, one instance per key. */
public abstract class Enchantment implements Keyed {
    private static final Map<NamespacedKey, Enchantment> BY_KEY = new HashMap<>();

    static {
        for (String name : ("aqua_affinity bane_of_arthropods binding_curse blast_protection breach channeling density "
                + "depth_strider efficiency feather_falling fire_aspect fire_protection flame fortune frost_walker impaling "
                + "infinity knockback looting loyalty luck_of_the_sea lure mending multishot piercing power "
                + "projectile_protection protection punch quick_charge respiration riptide sharpness silk_touch smite "
                + "soul_speed sweeping_edge swift_sneak thorns unbreaking vanishing_curse wind_burst").split(" ")) {
            NamespacedKey key = NamespacedKey.minecraft(name);
            BY_KEY.put(key, new Enchantment() {
                @Override
                public NamespacedKey getKey() { return key; }
            });
        }
    }

    /**
     * Only the keys listed above resolve here; any other key, such as an enchantment added by a
     * data pack, gives null.
     */
    public static Enchantment getByKey(NamespacedKey key) { return BY_KEY.get(key); }
}
