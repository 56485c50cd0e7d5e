// Stand-in for the Paper API (org.bukkit.potion.PotionEffectType): only what this plug-in calls, with the vanilla effects.
package org.bukkit.potion;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public abstract class PotionEffectType implements Keyed {
    private static final Map<NamespacedKey, PotionEffectType> BY_KEY = new HashMap<>();

    public static final PotionEffectType SPEED = of("speed"), SLOWNESS = of("slowness"), HASTE = of("haste"),
            MINING_FATIGUE = of("mining_fatigue"), STRENGTH = of("strength"), INSTANT_HEALTH = of("instant_health"),
            INSTANT_DAMAGE = of("instant_damage"), JUMP_BOOST = of("jump_boost"), NAUSEA = of("nausea"),
            REGENERATION = of("regeneration"), RESISTANCE = of("resistance"), FIRE_RESISTANCE = of("fire_resistance"),
            WATER_BREATHING = of("water_breathing"), INVISIBILITY = of("invisibility"), BLINDNESS = of("blindness"),
            NIGHT_VISION = of("night_vision"), HUNGER = of("hunger"), WEAKNESS = of("weakness"), POISON = of("poison"),
            WITHER = of("wither"), HEALTH_BOOST = of("health_boost"), ABSORPTION = of("absorption"),
            SATURATION = of("saturation"), GLOWING = of("glowing"), LEVITATION = of("levitation"), LUCK = of("luck"),
            UNLUCK = of("unluck"), SLOW_FALLING = of("slow_falling"), CONDUIT_POWER = of("conduit_power"),
            DOLPHINS_GRACE = of("dolphins_grace"), BAD_OMEN = of("bad_omen"), HERO_OF_THE_VILLAGE = of("hero_of_the_village"),
            DARKNESS = of("darkness"), TRIAL_OMEN = of("trial_omen"), RAID_OMEN = of("raid_omen"),
            WIND_CHARGED = of("wind_charged"), WEAVING = of("weaving"), OOZING = of("oozing"), INFESTED = of("infested");

    private static PotionEffectType of(String name) {
        NamespacedKey key = NamespacedKey.minecraft(name);
        PotionEffectType type = new PotionEffectType() {
            @Override
            public NamespacedKey getKey() { return key; }
        };
        BY_KEY.put(key, type);
        return type;
    }

    /** Null when no effect has this key. */
    public static PotionEffectType getByKey(NamespacedKey key) { return BY_KEY.get(key); }
}
