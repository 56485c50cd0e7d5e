/*
 * Decides whether a flaw's context applies to a player. It checks configured constraints on time,
 * weather, world, biome, light, fluids, health, height, movement, held or worn items, permission
 * and chance. load reads a section or map into an instance whose fields stay null or empty when
 * not set. test checks each set field in turn and fails on the first mismatch, so every set field
 * must pass. Absent or empty input yields the shared ALWAYS instance; the strings and patterns
 * helpers are also used by Flaw.
 */
package fr.ixnovan.cykclasses.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import java.util.regex.Pattern;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Conditions contextuelles d'un défaut, évaluées sur le joueur.
 * Champs absents ou vides = pas de contrainte.
 * AND implicite entre les champs renseignés.
 */
public final class FlawCondition {

    /**
     * Shared instance for flaws without conditions. Its empty flag stays true, so test returns
     * immediately.
     */
    public static final FlawCondition ALWAYS = new FlawCondition();

    private String time;                      // DAY | NIGHT
    private List<String> weather = List.of(); // CLEAR, RAIN, THUNDER
    private List<String> dimensions = List.of(); // NORMAL, NETHER, THE_END
    private List<String> worlds = List.of();  // noms, sans tenir compte de la casse
    private List<Pattern> biomes = List.of(); // wildcards
    /**
     * Null means the constraint is not set. The boxed types distinguish "not set" from false or
     * zero.
     */
    private Integer lightBelow, lightAbove;
    private Boolean underSky, inWater, inRain, inLava;
    private Double healthBelow, healthAbove;
    private Double yBelow, yAbove;
    private Boolean sneaking, sprinting, gliding;
    private List<Pattern> holding = List.of();
    private List<Pattern> wearing = List.of();
    private String permission;
    /**
     * Probability applied after every other check. A value of 1 or more passes without rolling.
     */
    private double chance = 1.0;

    /**
     * Cleared by load on every instance it builds, even when no recognised key is present. As a
     * result, only ALWAYS short-circuits in test and isAlways.
     */
    private boolean empty = true;

    private FlawCondition() {}

    /** Charge une condition depuis une section/map YAML. */
    public static FlawCondition load(Object raw) {
        // Sections are flattened to their direct values, so both YAML shapes go through the same
        // map parsing.
        if (raw instanceof ConfigurationSection section) raw = section.getValues(false);
        // Anything other than a non-empty map, including null, yields ALWAYS.
        if (!(raw instanceof Map<?, ?> m) || m.isEmpty()) return ALWAYS;
        FlawCondition c = new FlawCondition();
        c.empty = false;

        // Upper-cased so that "day" and "Day" both compare equal to "DAY". In test, any value
        // other than DAY is treated as night.
        if (m.get("time") != null) c.time = String.valueOf(m.get("time")).toUpperCase(Locale.ROOT);
        c.weather = upper(m.get("weather"));
        c.dimensions = upper(m.get("dimensions"));
        c.worlds = strings(m.get("worlds"));
        c.biomes = patterns(m.get("biomes"));
        c.lightBelow = integer(m.get("light-below"));
        c.lightAbove = integer(m.get("light-above"));
        c.underSky = bool(m.get("under-sky"));
        c.inWater = bool(m.get("in-water"));
        c.inRain = bool(m.get("in-rain"));
        c.inLava = bool(m.get("in-lava"));
        c.healthBelow = number(m.get("health-below"));
        c.healthAbove = number(m.get("health-above"));
        c.yBelow = number(m.get("y-below"));
        c.yAbove = number(m.get("y-above"));
        c.sneaking = bool(m.get("sneaking"));
        c.sprinting = bool(m.get("sprinting"));
        c.gliding = bool(m.get("gliding"));
        c.holding = patterns(m.get("holding"));
        c.wearing = patterns(m.get("wearing"));
        c.permission = m.get("permission") == null ? null : String.valueOf(m.get("permission"));
        Double chance = number(m.get("chance"));
        // A missing or non-numeric chance leaves the default of 1.0.
        c.chance = chance == null ? 1.0 : chance;
        return c;
    }

    public boolean isAlways() {
        return empty;
    }

    public boolean test(Player p) {
        // A null player passes every condition.
        if (empty || p == null) return true;
        World w = p.getWorld();

        if (time != null) {
            boolean day = w.isDayTime();
            // With time set to "NIGHT", or any value that is not "DAY", the check passes only when
            // the world is not in daytime.
            if (time.equals("DAY") != day) return false;
        }
        if (!weather.isEmpty()) {
            // Thunder takes precedence over storm, so a thundering world counts only as THUNDER,
            // not as RAIN.
            String now = w.isThundering() ? "THUNDER" : w.hasStorm() ? "RAIN" : "CLEAR";
            if (!weather.contains(now)) return false;
        }
        // Compared with the world environment's enum name, such as NORMAL, NETHER or THE_END; the
        // entries were upper-cased at load.
        if (!dimensions.isEmpty() && !dimensions.contains(w.getEnvironment().name())) return false;
        if (!worlds.isEmpty() && worlds.stream().noneMatch(n -> n.equalsIgnoreCase(w.getName()))) return false;

        // The block at the player's feet supplies the biome and light readings.
        Block b = p.getLocation().getBlock();
        if (!biomes.isEmpty()) {
            // An unreadable biome gives an empty name, which only a pattern such as "*" can match.
            String biome = biomeName(b);
            if (biomes.stream().noneMatch(pt -> pt.matcher(biome).matches())) return false;
        }
        // Bounds are strict: light-below 8 passes at light 7 but fails at 8, and light-above works
        // the other way round.
        if (lightBelow != null && b.getLightLevel() >= lightBelow) return false;
        if (lightAbove != null && b.getLightLevel() <= lightAbove) return false;
        // A sky light of 15 or more is read as standing under open sky.
        if (underSky != null && ((b.getLightFromSky() >= 15) != underSky)) return false;

        if (inWater != null && p.isInWater() != inWater) return false;
        if (inRain != null && p.isInRain() != inRain) return false;
        if (inLava != null && p.isInLava() != inLava) return false;

        if (healthBelow != null || healthAbove != null) {
            AttributeInstance attr = p.getAttribute(Attribute.MAX_HEALTH);
            // Health is compared as a fraction of max health: 6 of 20 gives 0.3, so health-below
            // 0.5 passes. Without a max-health attribute, the ratio counts as 1.
            double ratio = attr == null ? 1 : p.getHealth() / attr.getValue();
            if (healthBelow != null && ratio >= healthBelow) return false;
            if (healthAbove != null && ratio <= healthAbove) return false;
        }
        double y = p.getLocation().getY();
        // Height bounds are strict as well, so y-below 0 fails at exactly 0.
        if (yBelow != null && y >= yBelow) return false;
        if (yAbove != null && y <= yAbove) return false;

        if (sneaking != null && p.isSneaking() != sneaking) return false;
        if (sprinting != null && p.isSprinting() != sprinting) return false;
        if (gliding != null && p.isGliding() != gliding) return false;

        // The main-hand item type is matched by name. An empty hand never matches.
        if (!holding.isEmpty() && !matches(holding, p.getInventory().getItemInMainHand())) return false;
        // Passes when at least one worn armour piece matches any pattern.
        if (!wearing.isEmpty()) {
            boolean any = false;
            for (ItemStack armor : p.getInventory().getArmorContents()) {
                if (matches(wearing, armor)) { any = true; break; }
            }
            if (!any) return false;
        }

        if (permission != null && !p.hasPermission(permission)) return false;
        // The random roll happens only after every other check has passed, so the chance applies
        // only to players who already meet the context.
        return chance >= 1 || ThreadLocalRandom.current().nextDouble() < chance;
    }

    private static String biomeName(Block b) {
        try {
            return b.getBiome().getKey().getKey().toUpperCase(Locale.ROOT);
        } catch (Throwable t) {
            // Any Throwable raised while reading the biome yields an empty name instead of
            // propagating.
            return ""; // biome illisible : nom vide
        }
    }

    private static boolean matches(List<Pattern> patterns, ItemStack item) {
        // Null or air slots never match, so empty slots cannot satisfy holding or wearing.
        if (item == null || item.getType() == Material.AIR) return false;
        String name = item.getType().name();
        for (Pattern p : patterns) if (p.matcher(name).matches()) return true;
        return false;
    }

    // --- helpers de parsing ---

    static List<String> strings(Object o) {
        // A list becomes its string values, a single scalar becomes a one-element list, and null
        // becomes an empty list.
        List<String> out = new ArrayList<>();
        if (o instanceof List<?> l) l.forEach(x -> out.add(String.valueOf(x)));
        else if (o != null) out.add(String.valueOf(o));
        return out;
    }

    private static List<String> upper(Object o) {
        List<String> out = new ArrayList<>();
        strings(o).forEach(s -> out.add(s.toUpperCase(Locale.ROOT)));
        return out;
    }

    /** Wildcards ({@code *}) transformés en expressions régulières, en majuscules. */
    static List<Pattern> patterns(Object o) {
        List<Pattern> out = new ArrayList<>();
        for (String s : strings(o)) {
            // Dots are escaped and "*" becomes ".*", so "*_SWORD" matches "DIAMOND_SWORD" as a
            // whole-string match. Other regex characters are passed through unchanged.
            out.add(Pattern.compile(s.toUpperCase(Locale.ROOT).replace(".", "\\.").replace("*", ".*")));
        }
        return out;
    }

    private static Boolean bool(Object o) {
        // Any value whose text is not "true" (case-insensitive) becomes false, while null stays
        // unset.
        return o == null ? null : Boolean.valueOf(String.valueOf(o));
    }

    private static Integer integer(Object o) {
        // Non-numbers are treated as unset, and fractional values are truncated by intValue.
        return o instanceof Number n ? n.intValue() : null;
    }

    private static Double number(Object o) {
        return o instanceof Number n ? n.doubleValue() : null;
    }
}
