/*
 * Shows a four-row screen where the viewer spends attribute points. Each attribute from content
 * gets an icon in one of fourteen fixed slots, showing its current value against its max and its
 * per-point effects. Clicking an icon asks the character service to add one point, or five on
 * shift-click, and then reopens this screen. A book in slot 31 sums up the available points and
 * the stats derived by plugin.stats(). The last row holds the back, reset and close buttons.
 * build() fetches the profile again on every call, so each reopen shows the latest values.
 */
package fr.ixnovan.cykclasses.gui;

import fr.ixnovan.cykclasses.CykClasses;
import fr.ixnovan.cykclasses.content.AttributeDef;
import fr.ixnovan.cykclasses.data.PlayerProfile;
import fr.ixnovan.cykclasses.model.ClassStats;
import fr.ixnovan.cykclasses.util.ItemBuilder;
import fr.ixnovan.cykclasses.util.Text;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/**
 * Point allocation screen. Every attribute has a per-point effect; shift-click
 * allocates five points at once.
 */
public final class AttributesGui extends Gui {

	public AttributesGui(CykClasses plugin, Player viewer) {
		super(plugin, viewer, 4, plugin.messages().get("attributes.gui-title"));
	}

	@Override
	protected boolean moduleEnabled() {
		return plugin.modules().attributes();
	}

	@Override
	protected void build() {
		PlayerProfile p = plugin.profiles().get(viewer);
		// The attributes are copied into a list so they can be taken by index alongside the slot
		// array.
		List<AttributeDef> attrs = new ArrayList<>(plugin.content().attributes());
		// These are the inner seven columns of rows two and three. The loop stops at slots.length,
		// so any attribute past the fourteenth gets no icon.
		int[] slots = { 10, 11, 12, 13, 14, 15, 16, 19, 20, 21, 22, 23, 24, 25 };

		for (int i = 0; i < attrs.size() && i < slots.length; i++) {
			AttributeDef a = attrs.get(i);
			int value = p.getAttribute(a.id());
			ItemBuilder b = new ItemBuilder(a.icon())
					.name(a.name() + " <gray>[<white>" + value + "</white>/" + a.max() + "]")
					.lore(Text.itemLore(a.description())).lore("")
					.lore(plugin.messages().raw("attributes.per-point"));
			a.perPoint().describe().forEach(l -> b.lore("<gray>• " + l));
			// The icon glows once at least one point is invested, so a value of 0 leaves it plain.
			b.lore("").lore(plugin.messages().raw("attributes.click")).glow(value > 0);
			set(slots[i], b.build(), e -> {
				// Shift-click requests 5 points at once. Whether all of them are granted is left
				// to addAttribute.
				plugin.character().addAttribute(viewer, a, e.isShiftClick() ? 5 : 1);
				open();
			});
		}

		// Summary.
		ClassStats s = plugin.stats().stats(p);
		// Health is shown as 20 plus the level bonus rounded up, so a bonus of 7.3 reads 28. Mana
		// is rounded to the nearest whole number. Speed is shown as the percent of 1 + s.speed, so
		// 0.1 shows as the percent of 1.1. Points per level falls back to 2 when the config key is
		// absent.
		ItemBuilder summary = new ItemBuilder(Material.BOOK)
				.name(plugin.messages().raw("attributes.points")
						.replace("<points>", String.valueOf(plugin.stats().availableAttributePoints(p))))
				.lore(plugin.messages().raw("attributes.points-desc")
						.replace("<per_level>", String.valueOf(plugin.getConfig().getInt("progression.attribute-points-per-level", 2))))
				.lore("").lore(plugin.messages().raw("gui.stats-header"))
				.lore("<gray>• PV max : <white>" + Text.format(Math.ceil(20 + s.bonusHealth(p.getLevel()))))
				.lore("<gray>• Mana max : <aqua>" + Text.format(Math.round(s.maxMana(p.getLevel())))
						+ " <gray>(+" + Text.format(s.regen(p.getLevel())) + "/s)")
				.lore("<gray>• Mêlée <white>" + Text.percent(s.meleeDamage) + "</white> · "
						+ "Distance <white>" + Text.percent(s.rangedDamage) + "</white> · "
						+ "Magie <white>" + Text.percent(s.magicDamage))
				.lore("<gray>• Dégâts subis <white>" + Text.percent(s.damageTaken) + "</white> · "
						+ "Critique <white>" + Math.round(s.critChance * 100) + "% <gray>(x"
						+ Text.format(s.critMultiplier) + ")")
				.lore("<gray>• Armure <white>+" + Text.format(s.armor) + "</white> · "
						+ "Vitesse <white>" + Text.percent(1 + s.speed));
		set(31, summary.build(), null);

		set(27, new ItemBuilder(Material.ARROW).name(plugin.messages().raw("gui.back")).build(),
				e -> new ClassSelectGui(plugin, viewer).open());
		set(29, new ItemBuilder(Material.TNT).name(plugin.messages().raw("attributes.reset-button"))
				.lore(plugin.messages().raw("tree.reset-desc")
						.replace("<hours>", String.valueOf(plugin.getConfig().getLong("progression.attribute-reset-cooldown-hours", 24)))).build(),
				e -> {
					// Only a shift-click resets the attributes, so a plain click on the TNT does
					// nothing.
					if (e.isShiftClick()) {
						plugin.character().resetAttributes(viewer, false);
						open();
					}
				});
		set(35, new ItemBuilder(Material.BARRIER).name(plugin.messages().raw("gui.close")).build(),
				e -> viewer.closeInventory());
		frame();
	}
}
