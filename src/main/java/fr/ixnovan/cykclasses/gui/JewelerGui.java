/*
 * Refines raw gems from the viewer's inventory. build() puts a forecast in slot 4 listing the
 * rarity odds and purity range for the job level plus the "*" bonus. It then counts the raw gems
 * in main storage by id and shows one clickable icon per gem type in up to fourteen slots. A click
 * calls refineOne once, or up to 64 times on shift-click, and then reopens this screen. refineOne
 * removes one gem, adds the refined item, pays the job reward and stores the item in lastResult
 * for slot 40.
 */
package fr.ixnovan.cykclasses.gui;

import fr.ixnovan.cykclasses.CykClasses;
import fr.ixnovan.cykclasses.content.Job;
import fr.ixnovan.cykclasses.content.JobRule;
import fr.ixnovan.cykclasses.data.PlayerProfile;
import fr.ixnovan.cykclasses.service.GearService;
import fr.ixnovan.cykclasses.util.ItemBuilder;
import fr.ixnovan.cykclasses.util.Text;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.sound.Sound;
import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * The jeweler's bench: refine the raw gems in your inventory. The rarity odds
 * and the purity range depend on your job level and your job bonuses.
 */
public final class JewelerGui extends Gui {

	/**
	 * Holds the latest refined item for this screen instance. It is null until the first refine,
	 * and slot 40 shows only a clone of it.
	 */
	private ItemStack lastResult;

	public JewelerGui(CykClasses plugin, Player viewer) {
		super(plugin, viewer, 5, plugin.messages().get("gems.gui-title"));
	}

	@Override
	protected boolean moduleEnabled() {
		return plugin.modules().gems();
	}

	@Override
	protected void build() {
		PlayerProfile p = plugin.profiles().get(viewer);
		int level = plugin.jobs().level(p);
		Job.BonusTotal bonusAll = plugin.jobs().bonus(p, "*");

		// Forecast header.
		ItemBuilder info = new ItemBuilder(Material.STONECUTTER)
				.name(plugin.messages().raw("gems.gui-info")
						.replace("<level>", String.valueOf(level)));
		// The rarity bonus raises the level used for the odds. Chances at or below 0.05 are
		// skipped. Shown values are rounded to one decimal, so 12.345 prints as 12.3, and an
		// unknown rarity id prints as the id itself.
		plugin.gear().gemRarityChances(level + bonusAll.rarityLevels()).forEach((id, pct) -> {
			if (pct > 0.05) {
				GearService.Rarity r = plugin.gear().gemRarityById(id);
				info.lore("<gray>• " + (r == null ? id : r.label()) + " <dark_gray>: <white>"
						+ Text.format(Math.round(pct * 10) / 10.0) + " %");
			}
		});
		// Index 0 is the minimum and index 1 the maximum, each rounded to a whole number for
		// display.
		double[] range = plugin.gear().purityRange(level, bonusAll.purity());
		info.lore("").lore(plugin.messages().raw("gems.gui-purity")
				.replace("<min>", String.valueOf(Math.round(range[0])))
				.replace("<max>", String.valueOf(Math.round(range[1]))));
		set(4, info.build(), null);

		// The gems you own.
		Map<String, Integer> counts = new LinkedHashMap<>();
		// Only storage contents are scanned. The LinkedHashMap keeps ids in the order they are
		// first found, so the icon order follows the inventory.
		for (ItemStack it : viewer.getInventory().getStorageContents()) {
			if (plugin.gear().isRawGem(it)) {
				counts.merge(plugin.gear().gemId(it), it.getAmount(), Integer::sum);
			}
		}
		int[] slots = { 19, 20, 21, 22, 23, 24, 25, 28, 29, 30, 31, 32, 33, 34 };
		int i = 0;
		for (Map.Entry<String, Integer> e : counts.entrySet()) {
			GearService.Gem gem = plugin.gear().gems().get(e.getKey());
			// Gem ids with no definition are skipped. Once all fourteen slots are used, every
			// further gem type is skipped as well.
			if (gem == null || i >= slots.length) {
				continue;
			}
			// The icon's stack is capped at 64, while the count line in the lore shows the full
			// total.
			ItemStack icon = plugin.gear().createRawGem(gem, Math.min(64, e.getValue()));
			ItemMeta meta = icon.getItemMeta();
			// The lore is copied into a new list, starting empty when the meta has none.
			var lore = new ArrayList<>(meta.lore() == null ? List.<Component>of() : meta.lore());
			lore.add(Component.empty());
			lore.add(Text.item(plugin.messages().raw("gems.gui-count").replace("<count>", String.valueOf(e.getValue()))));
			lore.add(Text.item(plugin.messages().raw("gems.gui-click")));
			meta.lore(lore);
			icon.setItemMeta(meta);
			set(slots[i++], icon, ev -> {
				// Refine one gem, or up to 64 with shift-click.
				int times = ev.isShiftClick() ? 64 : 1;
				// The loop stops when refineOne finds no gem left, so a shift-click with 10 gems
				// refines exactly 10.
				for (int t = 0; t < times; t++) {
					if (!refineOne(gem)) {
						break;
					}
				}
				open();
			});
		}

		// The placeholder uses slot 22 from the gem grid, which is free only when there are no
		// gems.
		if (counts.isEmpty()) {
			set(22, new ItemBuilder(Material.GRAY_DYE)
					.name(plugin.messages().raw("gems.gui-empty")).build(), null);
		}
		if (lastResult != null) {
			ItemStack shown = lastResult.clone();
			set(40, shown, null);
		}
		set(36, new ItemBuilder(Material.BARRIER).name(plugin.messages().raw("gui.close")).build(),
				e -> viewer.closeInventory());
		frame();
	}

	/** Consumes one gem from the inventory and inserts the refined item. */
	private boolean refineOne(GearService.Gem gem) {
		PlayerInventory inv = viewer.getInventory();
		// Slots 0 to 35 cover the same main storage and hotbar that build() counted.
		for (int slot = 0; slot < 36; slot++) {
			ItemStack it = inv.getItem(slot);
			if (plugin.gear().isRawGem(it) && gem.id().equals(plugin.gear().gemId(it))) {
				it.setAmount(it.getAmount() - 1);
				// A stack that drops to 0 is cleared from its slot rather than left at amount 0.
				inv.setItem(slot, it.getAmount() <= 0 ? null : it);
				PlayerProfile p = plugin.profiles().get(viewer);
				// This bonus is for this gem's id, not the "*" bonus used in the forecast, so the
				// real odds can differ from the header.
				Job.BonusTotal bonus = plugin.jobs().bonus(p, gem.id());
				ItemStack result = plugin.gear().refine(gem, plugin.jobs().level(p),
						bonus.rarityLevels(), bonus.purity());
				// A clone goes into the inventory so that lastResult keeps its own stack. Whatever
				// does not fit is dropped at the viewer's location.
				inv.addItem(result.clone()).values().forEach(rest ->
						viewer.getWorld().dropItemNaturally(viewer.getLocation(), rest));
				lastResult = result;
				plugin.jobs().reward(viewer, JobRule.Action.REFINE, gem.id(), 1);
				viewer.playSound(Sound.sound(Key.key("ui.stonecutter.take_result"),
						Sound.Source.PLAYER, 1f, 1.2f));
				return true;
			}
		}
		return false;
	}
}
