/*
 * Collects a set of stat bonuses of two kinds: flat values that add together, where 0 means none,
 * and four damage multipliers, where 1 means no change. load reads them from a config section or a
 * raw map. add folds other modifiers into this one in place, and scaled makes a weighted copy.
 * describe renders every non-neutral value as a coloured French line for display.
 */
package fr.ixnovan.cykclasses.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;

/**
 * A bag of stat modifiers. Flat bonuses default to 0, damage multipliers
 * default to the neutral value 1.
 */
public final class StatModifier {

    public double health;
    public double healthPerLevel;
    public double mana;
    public double manaPerLevel;
    public double manaRegen;
    public double manaRegenPerLevel;
    public double speed;
    public double armor;
    public double attackSpeed;
    public double critChance;           // 0..1
    public double critMultiplier;
    /**
     * Multipliers start at the neutral 1, so a fresh instance, or one loaded from null, changes
     * nothing.
     */
    public double meleeDamage = 1.0;
    public double rangedDamage = 1.0;
    public double magicDamage = 1.0;
    public double damageTaken = 1.0;

    public static StatModifier load(ConfigurationSection s) {
        // A missing section gives the all-neutral modifier.
        if (s == null) return new StatModifier();
        return load(s.getValues(false));
    }

    /**
     * An absent key or a non-numeric value keeps its default, 0 for flat stats and 1.0 for
     * multipliers; keys not listed here are ignored.
     */
    public static StatModifier load(Map<?, ?> map) {
        StatModifier m = new StatModifier();
        if (map == null) return m;
        m.health = num(map, "health", 0);
        m.healthPerLevel = num(map, "health-per-level", 0);
        m.mana = num(map, "mana", 0);
        m.manaPerLevel = num(map, "mana-per-level", 0);
        m.manaRegen = num(map, "mana-regen", 0);
        m.manaRegenPerLevel = num(map, "mana-regen-per-level", 0);
        m.speed = num(map, "speed", 0);
        m.armor = num(map, "armor", 0);
        m.attackSpeed = num(map, "attack-speed", 0);
        m.critChance = num(map, "crit-chance", 0);
        m.critMultiplier = num(map, "crit-multiplier", 0);
        m.meleeDamage = num(map, "melee-damage", 1.0);
        m.rangedDamage = num(map, "ranged-damage", 1.0);
        m.magicDamage = num(map, "magic-damage", 1.0);
        m.damageTaken = num(map, "damage-taken", 1.0);
        return m;
    }

    private static double num(Map<?, ?> map, String key, double def) {
        Object o = map.get(key);
        return o instanceof Number n ? n.doubleValue() : def;
    }

    /** Adds another modifier {@code times} times. */
    public StatModifier add(StatModifier o, int times) {
        // A null modifier or a non-positive count leaves this unchanged; otherwise this instance
        // is mutated and returned for chaining.
        if (o == null || times <= 0) return this;
        // Flat values add linearly: health 4 added 3 times adds 12.
        health += o.health * times;
        healthPerLevel += o.healthPerLevel * times;
        mana += o.mana * times;
        manaPerLevel += o.manaPerLevel * times;
        manaRegen += o.manaRegen * times;
        manaRegenPerLevel += o.manaRegenPerLevel * times;
        speed += o.speed * times;
        armor += o.armor * times;
        attackSpeed += o.attackSpeed * times;
        critChance += o.critChance * times;
        critMultiplier += o.critMultiplier * times;
        // Multipliers stack multiplicatively in neutral form (1 = no change).
        meleeDamage *= Math.pow(o.meleeDamage, times);
        rangedDamage *= Math.pow(o.rangedDamage, times);
        magicDamage *= Math.pow(o.magicDamage, times);
        damageTaken *= Math.pow(o.damageTaken, times);
        return this;
    }

    public StatModifier add(StatModifier o) { return add(o, 1); }

    /**
     * Returns a copy scaled by {@code factor}. Flat bonuses scale linearly;
     * multipliers scale around the neutral value (1).
     */
    public StatModifier scaled(double factor) {
        // Always a new instance; this one is left untouched.
        StatModifier m = new StatModifier();
        m.health = health * factor;
        m.healthPerLevel = healthPerLevel * factor;
        m.mana = mana * factor;
        m.manaPerLevel = manaPerLevel * factor;
        m.manaRegen = manaRegen * factor;
        m.manaRegenPerLevel = manaRegenPerLevel * factor;
        m.speed = speed * factor;
        m.armor = armor * factor;
        m.attackSpeed = attackSpeed * factor;
        m.critChance = critChance * factor;
        m.critMultiplier = critMultiplier * factor;
        // Example: melee 1.2 scaled by 0.5 becomes 1 + 0.2 × 0.5 = 1.1, while health 10 becomes 5;
        // a factor of 0 yields a neutral modifier.
        m.meleeDamage = 1.0 + (meleeDamage - 1.0) * factor;
        m.rangedDamage = 1.0 + (rangedDamage - 1.0) * factor;
        m.magicDamage = 1.0 + (magicDamage - 1.0) * factor;
        m.damageTaken = 1.0 + (damageTaken - 1.0) * factor;
        return m;
    }

    public boolean isEmpty() {
        // Uses exact equality, unlike describe, which treats differences under 1e-9 as neutral, so
        // a multiplier left at 1.0000001 counts as non-empty here.
        return health == 0 && healthPerLevel == 0 && mana == 0 && manaPerLevel == 0
                && manaRegen == 0 && manaRegenPerLevel == 0 && speed == 0 && armor == 0
                && attackSpeed == 0 && critChance == 0 && critMultiplier == 0
                && meleeDamage == 1 && rangedDamage == 1 && magicDamage == 1 && damageTaken == 1;
    }

    /** Human-readable lines, in French. */
    public List<String> describe() {
        // Lines carry colour tags such as <green> for a gain and <red> for a loss; neutral values
        // produce no line, so an empty modifier gives an empty list.
        List<String> out = new ArrayList<>();
        addLine(out, health, "PV", false);
        addLine(out, healthPerLevel, "PV/niv.", false);
        addLine(out, mana, "Mana", false);
        addLine(out, manaPerLevel, "Mana/niv.", false);
        addLine(out, manaRegen, "Régén. mana/s", false);
        addLine(out, manaRegenPerLevel, "Régén. mana/s/niv.", false);
        addLine(out, armor, "Armure", false);
        // Speed, attack speed and crit chance are treated as fractions and shown as percentages: a
        // crit chance of 0.05 becomes "+5% Critique".
        addPct(out, speed, "Vitesse");
        addPct(out, attackSpeed, "Vitesse d'attaque");
        addPct(out, critChance, "Critique");
        addLine(out, critMultiplier, "Mult. critique", false);
        addMult(out, meleeDamage, "Mêlée", false);
        addMult(out, rangedDamage, "Distance", false);
        addMult(out, magicDamage, "Magie", false);
        addMult(out, damageTaken, "Dégâts subis", true);
        return out;
    }

    private static void addLine(List<String> out, double v, String label, boolean inverse) {
        // Values within 1e-9 of zero are skipped, so tiny floating-point leftovers produce no
        // line.
        if (Math.abs(v) < 1e-9) return;
        // With inverse set, a negative value is coloured green as a benefit.
        boolean good = inverse ? v < 0 : v > 0;
        // The plus sign is added by hand; a negative value gets its minus sign from fmt.
        out.add((good ? "<green>" : "<red>") + (v > 0 ? "+" : "") + fmt(v) + " " + label);
    }

    private static void addPct(List<String> out, double v, String label) {
        if (Math.abs(v) < 1e-9) return;
        // There is no inverse option here: a negative value is always red.
        out.add((v > 0 ? "<green>+" : "<red>") + fmt(v * 100) + "% " + label);
    }

    private static void addMult(List<String> out, double v, String label, boolean inverse) {
        // Neutral is 1 here, and the value is shown as its offset from 1 in percent.
        if (Math.abs(v - 1) < 1e-9) return;
        boolean good = inverse ? v < 1 : v > 1;
        double pct = (v - 1) * 100;
        // Example: damage taken 0.9 with inverse set gives pct -10 and the green line "-10% Dégâts
        // subis".
        out.add((good ? "<green>" : "<red>") + (pct > 0 ? "+" : "") + fmt(pct) + "% " + label);
    }

    private static String fmt(double v) {
        // Rounds to one decimal, then drops a trailing .0: 2.0 prints "2", and 1.25 goes through
        // 12.5, rounds to 13 and prints "1.3".
        double r = Math.round(v * 10) / 10.0;
        return r == Math.floor(r) ? String.valueOf((long) r) : String.valueOf(r);
    }
}
