/*
 * Holds one skill's settings as read from a configuration section: fixed fields for cost,
 * cooldown, unlock level and icon, plus a free-form params map. The params entries are read
 * through typed getters that fall back to a default the caller gives. load builds an instance from
 * the section and fills absent keys with defaults, after which behaviour code keyed on the
 * upper-cased type reads what it needs through the getters.
 */
package fr.ixnovan.cykclasses.model;

import fr.ixnovan.cykclasses.util.ItemBuilder;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;

/**
 * A skill of a class. {@link #type} is the PRIMARY parameter that
 * selects the skill's behaviour; everything else is free to specify under
 * {@code params} and read back with the typed getters.
 */
public final class SkillDefinition {

    public final String id;
    public final String type;              // behaviour key
    public final String name;
    public final List<String> description;
    public final Material icon;
    public final double manaCost;
    public final double cooldown;
    public final int unlockLevel;
    public final double healthCost;        // HP sacrificed to activate
    public final String iconModel;         // optional custom item id for the icon
    public final Float customModelData;    // optional raw CustomModelData float for the icon
    /**
     * Filled by load from the top-level values of the params section only, so a nested section
     * appears as a section object that none of the getters unwraps.
     */
    private final Map<String, Object> params;

    public SkillDefinition(String id, String type, String name, List<String> description, Material icon,
                           double manaCost, double cooldown, int unlockLevel, double healthCost,
                           String iconModel, Float customModelData, Map<String, Object> params) {
        this.id = id;
        this.type = type;
        this.name = name;
        this.description = description;
        this.icon = icon;
        this.manaCost = manaCost;
        this.cooldown = cooldown;
        this.unlockLevel = unlockLevel;
        this.healthCost = healthCost;
        this.iconModel = iconModel;
        this.customModelData = customModelData;
        this.params = params;
    }

    public static SkillDefinition load(String id, ConfigurationSection s) {
        // The type falls back to the id and is upper-cased with the root locale, so "fireball" and
        // "FIREBALL" select the same behaviour; the id itself is lower-cased below.
        String type = s.getString("type", id).toUpperCase(Locale.ROOT);
        Map<String, Object> params = new HashMap<>();
        ConfigurationSection p = s.getConfigurationSection("params");
        if (p != null) params.putAll(p.getValues(false));
        // Defaults are a cooldown of 5, unlock level 1, mana and health cost 0, and BLAZE_POWDER
        // passed as the icon fallback; custom-model-data stays null unless the key is set, so an
        // absent value differs from 0.
        return new SkillDefinition(
                id.toLowerCase(Locale.ROOT),
                type,
                s.getString("name", id),
                s.getStringList("description"),
                ItemBuilder.material(s.getString("icon"), Material.BLAZE_POWDER),
                s.getDouble("mana", 0.0),
                s.getDouble("cooldown", 5.0),
                s.getInt("unlock-level", 1),
                s.getDouble("health-cost", 0.0),
                s.getString("icon-model"),
                s.isSet("custom-model-data") ? (float) s.getDouble("custom-model-data") : null,
                params);
    }

    public double d(String key, double def) {
        Object o = params.get(key);
        // Only numeric values count: a quoted "5" in the config yields def.
        return o instanceof Number n ? n.doubleValue() : def;
    }

    public int i(String key, int def) {
        Object o = params.get(key);
        // intValue truncates, so a value of 2.7 yields 2.
        return o instanceof Number n ? n.intValue() : def;
    }

    public String s(String key, String def) {
        Object o = params.get(key);
        // Any non-null value is turned into text, so a number 3 gives "3".
        return o == null ? def : String.valueOf(o);
    }

    public boolean b(String key, boolean def) {
        Object o = params.get(key);
        // Only a real boolean counts; the string "true" yields def.
        return o instanceof Boolean bool ? bool : def;
    }

    /**
     * A read-only view over the stored map, not a copy, so it follows whatever map the constructor
     * was given.
     */
    public Map<String, Object> params() { return Collections.unmodifiableMap(params); }
}
