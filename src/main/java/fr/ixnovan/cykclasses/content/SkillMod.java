package fr.ixnovan.cykclasses.content;

import java.util.Map;

/**
 * Modificateurs d'un talent de l'arbre de compétences sur une compétence.
 * Chaque valeur est une fraction relative (0.1 = +10 % ; −0.2 = −20 %),
 * et s'additionne aux autres modificateurs.
 */
public final class SkillMod {

    public double damage;   // dégâts : fraction (0.1 = +10 %)
    public double cooldown; // recharge : fraction (−0.2 = −20 %)
    public double mana;     // coût en mana : fraction (−0.2 = −20 %)

    public static SkillMod load(Map<?, ?> map) {
        SkillMod mod = new SkillMod();
        // Missing or non-numeric keys leave the field at 0, meaning no change.
        if (map.get("damage") instanceof Number n) mod.damage = n.doubleValue();
        if (map.get("cooldown") instanceof Number n) mod.cooldown = n.doubleValue();
        if (map.get("mana") instanceof Number n) mod.mana = n.doubleValue();
        return mod;
    }

    /** Ajoute {@code times} fois les modificateurs d'un autre {@code mod}. */
    public SkillMod add(SkillMod other, int times) {
        // Each rank adds linearly: a talent at −0.2 cooldown taken 3 times gives −0.6.
        damage += other.damage * times;
        cooldown += other.cooldown * times;
        mana += other.mana * times;
        return this;
    }

    /** Multiplicateur appliqué à la puissance de la compétence (1 = inchangé). */
    public double damageMultiplier() {
        // Clamped to 0 so stacked penalties below −100 % never give negative damage.
        return Math.max(0.0, 1.0 + damage);
    }

    /** Multiplicateur appliqué au temps de recharge, avec un plancher de 10 %. */
    public double cooldownMultiplier() {
        // Floor of 0.1: a total of −1.5 still leaves 10 % of the cooldown, never zero.
        return Math.max(0.1, 1.0 + cooldown);
    }

    /** Multiplicateur appliqué au coût en mana (−1 = gratuit). */
    public double manaMultiplier() {
        // Clamped at 0: −1 or lower makes the skill free, never a refund.
        return Math.max(0.0, 1.0 + mana);
    }
}
