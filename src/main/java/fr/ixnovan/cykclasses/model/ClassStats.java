/*
 * Holds an immutable set of numeric class attributes and derives level-scaled values from them.
 * load builds stats from a config section, falling back key by key to a parent's stats or to
 * DEFAULT, so a subclass section needs only the keys it changes. apply folds a StatModifier into a
 * new object. maxMana, bonusHealth and regen combine a base value with a per-level value, treating
 * level 1 as the base. No method mutates an instance; each change produces a new ClassStats.
 */
package fr.ixnovan.cykclasses.model;

import org.bukkit.configuration.ConfigurationSection;

/** Attributs numériques d'une classe (fusionnables pour les sous-classes). */
public final class ClassStats {

    public final double health, healthPerLevel;
    public final double mana, manaPerLevel, manaRegen, manaRegenPerLevel;
    public final double meleeDamage, rangedDamage, magicDamage;
    public final double damageTaken, speed, armor, attackSpeed;
    public final double critChance, critMultiplier;

    /**
     * Baseline used when there is no parent: 100 mana plus 1 per level, mana regen 1, damage and
     * damage-taken multipliers of 1, no crit chance and a 1.5 crit multiplier; health bonus,
     * speed, armor and attack speed start at 0.
     */
    public static final ClassStats DEFAULT = new ClassStats(
            0, 0, 100, 1, 1, 0,
            1, 1, 1, 1, 0, 0, 0, 0, 1.5);

    public ClassStats(double health, double healthPerLevel,
                      double mana, double manaPerLevel, double manaRegen, double manaRegenPerLevel,
                      double meleeDamage, double rangedDamage, double magicDamage,
                      double damageTaken, double speed, double armor, double attackSpeed,
                      double critChance, double critMultiplier) {
        this.health = health;
        this.healthPerLevel = healthPerLevel;
        this.mana = mana;
        this.manaPerLevel = manaPerLevel;
        this.manaRegen = manaRegen;
        this.manaRegenPerLevel = manaRegenPerLevel;
        this.meleeDamage = meleeDamage;
        this.rangedDamage = rangedDamage;
        this.magicDamage = magicDamage;
        this.damageTaken = damageTaken;
        this.speed = speed;
        this.armor = armor;
        this.attackSpeed = attackSpeed;
        this.critChance = critChance;
        this.critMultiplier = critMultiplier;
    }

    /** Charge depuis la config, en héritant du parent pour les clés absentes. */
    public static ClassStats load(ConfigurationSection s, ClassStats parent) {
        // A null parent means inheriting from DEFAULT. A null section returns that parent instance
        // itself; it is shared, and nothing can alter it because every field is final.
        ClassStats p = parent == null ? DEFAULT : parent;
        if (s == null) return p;
        return new ClassStats(
                s.getDouble("health", p.health),
                s.getDouble("health-per-level", p.healthPerLevel),
                s.getDouble("mana", p.mana),
                s.getDouble("mana-per-level", p.manaPerLevel),
                s.getDouble("mana-regen", p.manaRegen),
                s.getDouble("mana-regen-per-level", p.manaRegenPerLevel),
                s.getDouble("melee-damage", p.meleeDamage),
                s.getDouble("ranged-damage", p.rangedDamage),
                s.getDouble("magic-damage", p.magicDamage),
                s.getDouble("damage-taken", p.damageTaken),
                s.getDouble("speed", p.speed),
                s.getDouble("armor", p.armor),
                s.getDouble("attack-speed", p.attackSpeed),
                s.getDouble("crit-chance", p.critChance),
                s.getDouble("crit-multiplier", p.critMultiplier));
    }

    /** Applique les modificateurs (addition pour le flat, multiplication pour le %). */
    public ClassStats apply(StatModifier m) {
        // A null or empty modifier returns this instance unchanged. Flat stats (health, mana,
        // regen, speed, armor, attack speed) are added. The four damage multipliers are
        // multiplied, so a modifier value of 1 leaves them as they are.
        if (m == null || m.isEmpty()) return this;
        // Crit chance is clamped to [0,1] and the crit multiplier is floored at 1. For example, a
        // chance of 0.9 plus 0.3 gives 1.0, and a multiplier of 1.5 plus -0.8 gives 1.
        return new ClassStats(
                health + m.health,
                healthPerLevel + m.healthPerLevel,
                mana + m.mana,
                manaPerLevel + m.manaPerLevel,
                manaRegen + m.manaRegen,
                manaRegenPerLevel + m.manaRegenPerLevel,
                meleeDamage * m.meleeDamage,
                rangedDamage * m.rangedDamage,
                magicDamage * m.magicDamage,
                damageTaken * m.damageTaken,
                speed + m.speed,
                armor + m.armor,
                attackSpeed + m.attackSpeed,
                Math.max(0, Math.min(1, critChance + m.critChance)),
                Math.max(1, critMultiplier + m.critMultiplier));
    }

    /**
     * Level 1 yields the base mana, each further level adds manaPerLevel, and the result is
     * floored at 0. With DEFAULT at level 10: 100 + 1*9 = 109.
     */
    public double maxMana(int level) {
        return Math.max(0, mana + manaPerLevel * (level - 1));
    }

    /**
     * Uses the same level formula as maxMana but without clamping, so a negative healthPerLevel
     * can make the bonus negative at high levels.
     */
    public double bonusHealth(int level) {
        return health + healthPerLevel * (level - 1);
    }

    /**
     * Uses the same unclamped formula for mana regen. With DEFAULT the per-level term is 0, so
     * regen stays 1 at every level.
     */
    public double regen(int level) {
        return manaRegen + manaRegenPerLevel * (level - 1);
    }
}
