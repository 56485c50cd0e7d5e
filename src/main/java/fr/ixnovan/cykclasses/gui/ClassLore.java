/*
 * Builds the lore list for a class icon. It adds the description, a stats block, a flaws section
 * and a skills section in that order, and returns a mutable list that callers extend. Multipliers
 * are colored through color, where values above 1 are green, or through colorInverse for damage
 * taken, where values below 1 are green.
 */
package fr.ixnovan.cykclasses.gui;

import fr.ixnovan.cykclasses.CykClasses;
import fr.ixnovan.cykclasses.content.Weakness;
import fr.ixnovan.cykclasses.model.ClassStats;
import fr.ixnovan.cykclasses.model.Flaw;
import fr.ixnovan.cykclasses.model.RpgClass;
import fr.ixnovan.cykclasses.model.SkillDefinition;
import fr.ixnovan.cykclasses.util.Text;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;

/** Shared lore-builder for class items. */
final class ClassLore {

	/**
	 * Only static helpers live here, so the private constructor blocks instances.
	 */
	private ClassLore() {
	}

	static List<Component> describe(CykClasses plugin, RpgClass rc) {
		List<Component> lore = new ArrayList<>(Text.itemLore(rc.description));
		lore.add(Component.empty());
		ClassStats s = rc.stats;
		lore.add(plugin.messages().item("gui.stats-header"));
		// A "+" is prefixed only when health is zero or more, so 4 reads "+4" and a negative value
		// gets no prefix.
		lore.add(Text.item("<gray>• PV : <white>" + (s.health >= 0 ? "+" : "") + Text.format(s.health)
				+ "</white> <dark_gray>(+" + Text.format(s.healthPerLevel) + "/niv.)"));
		lore.add(Text.item("<gray>• Mana : <aqua>" + Text.format(s.mana) + "</aqua> <dark_gray>(+"
				+ Text.format(s.manaPerLevel) + "/niv., " + Text.format(s.manaRegen) + "/s)"));
		lore.add(Text.item("<gray>• " + color("Mêlée", s.meleeDamage) + " <dark_gray>·</dark_gray> "
				+ color("Distance", s.rangedDamage) + " <dark_gray>·</dark_gray> " + color("Magie", s.magicDamage)));
		// Speed appears only when it is non-zero, shown as the multiplier 1 + speed. Crit appears
		// only when it is positive, so a crit chance of 0.15 reads 15%.
		lore.add(Text.item("<gray>• " + colorInverse("Dégâts subis", s.damageTaken)
				+ (s.speed != 0 ? " <dark_gray>·</dark_gray> " + color("Vitesse", 1 + s.speed) : "")
				+ (s.critChance > 0 ? " <dark_gray>·</dark_gray> <yellow>Critique "
						+ Math.round(s.critChance * 100) + "%</yellow>" : "")));
		List<Flaw> flaws = rc.flaws();
		// When the module is off this list is empty. A subclass passes its own id along with its
		// root's id, while a base class passes null for the subclass id.
		List<Weakness> imposed = plugin.modules().weaknesses()
				? plugin.content().predefinedWeaknesses(null, rc.root().id,
						rc.isSubclass() ? rc.id : null)
				: List.of();
		// The header is added only when there is at least one entry to list under it.
		if (!flaws.isEmpty() || !imposed.isEmpty()) {
			lore.add(Component.empty());
			lore.add(plugin.messages().item("gui.flaws-header"));
			for (Flaw f : flaws) {
				lore.add(Text.item("<red>• </red><gray>" + f.description));
			}
			imposed.forEach(w -> lore.add(Text.item("<red>• </red>" + w.name())));
		}
		if (!rc.skills().isEmpty()) {
			lore.add(Component.empty());
			lore.add(plugin.messages().item("gui.skills-header"));
			for (SkillDefinition sk : rc.skills().values()) {
				lore.add(Text.item("<light_purple>• </light_purple>" + sk.name + " <dark_gray>(niv. "
						+ sk.unlockLevel + ")"));
			}
		}
		return lore;
	}

	private static String color(String label, double mult) {
		// The 0.001 margin keeps values within rounding noise of 1 white. For example, 1.0005 is
		// white, 1.1 is green and 0.9 is red.
		String c = mult > 1.001 ? "green" : mult < 0.999 ? "red" : "white";
		return "<" + c + ">" + label + " " + Text.percent(mult) + "</" + c + ">";
	}

	private static String colorInverse(String label, double mult) {
		// This reverses the colors, so a damage-taken value of 0.8 is green and 1.2 is red.
		String c = mult < 0.999 ? "green" : mult > 1.001 ? "red" : "white";
		return "<" + c + ">" + label + " " + Text.percent(mult) + "</" + c + ">";
	}
}
