/*
 * Shows the lobby that lists every base class, with its height set by rows() and positions chosen
 * by centeredSlots(). Each class icon carries ClassLore lore and glows when it is the viewer's
 * class. A click calls classService().choose only while the viewer still has no class, and closes
 * the inventory when that returns true. Once a class is held, a profile head goes in slot 4 and
 * the last row gains buttons that open the other screens. Most of those buttons depend on a module
 * flag, and the race, trait and job buttons also need non-empty content. The close button is
 * always placed in the last slot.
 */
package fr.ixnovan.cykclasses.gui;

import fr.ixnovan.cykclasses.CykClasses;
import fr.ixnovan.cykclasses.config.Modules;
import fr.ixnovan.cykclasses.content.Job;
import fr.ixnovan.cykclasses.content.Race;
import fr.ixnovan.cykclasses.content.Trait;
import fr.ixnovan.cykclasses.data.PlayerProfile;
import fr.ixnovan.cykclasses.model.RpgClass;
import fr.ixnovan.cykclasses.util.ItemBuilder;
import fr.ixnovan.cykclasses.util.Text;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;

/**
 * The class-selection lobby screen. Every base class is laid out centered; when
 * the viewer already has a class, a profile head and the buttons relevant to
 * their progression appear as well.
 */
public final class ClassSelectGui extends Gui {

	public ClassSelectGui(CykClasses plugin, Player viewer) {
		// The row count is computed by a static helper because it must be known before super runs.
		super(plugin, viewer, rows(plugin), plugin.messages().get("gui.class-title"));
	}

	/**
	 * Returns true while the viewer has no class yet.
	 */
	@Override
	public boolean isCreationStep() {
		return !plugin.profiles().get(viewer).hasClass();
	}

	private static int rows(CykClasses plugin) {
		int count = plugin.classes().baseClasses().size();
		// Two extra places are added before dividing by 7. For example, 5 classes give ceil(7/7)=1
		// grid row and 3 rows in total, while 13 classes give ceil(15/7)=3 and 5 rows. The result
		// is clamped to 3..6 rows.
		int gridRows = (int) Math.ceil((count + 2) / 7.0);
		return Math.max(3, Math.min(6, gridRows + 2));
	}

	@Override
	protected void build() {
		PlayerProfile profile = plugin.profiles().get(viewer);
		List<RpgClass> classes = new ArrayList<>(plugin.classes().baseClasses());
		// centeredSlots() may return fewer slots than there are classes, and the loop bound then
		// leaves the extra classes without an icon.
		int[] slots = centeredSlots(classes.size());

		for (int i = 0; i < classes.size() && i < slots.length; i++) {
			RpgClass rc = classes.get(i);
			// equals() is called on rc.id, so a profile with no class id never counts as current.
			boolean current = rc.id.equals(profile.getClassId());
			ItemBuilder b = new ItemBuilder(rc.icon).name(rc.name)
					.lore(ClassLore.describe(plugin, rc)).glow(current);
			b.lore(Text.item(""));
			if (current) {
				b.lore(plugin.messages().item("gui.current"));
			} else if (!profile.hasClass()) {
				b.lore(plugin.messages().item("gui.click-choose"));
			}
			set(slots[i], b.build(), e -> {
				// The profile is read again at click time rather than taken from build(), so a
				// class chosen after the screen was drawn blocks a second choice.
				if (!plugin.profiles().get(viewer).hasClass() && plugin.classService().choose(viewer, rc)) {
					viewer.closeInventory();
				}
			});
		}

		// This is the first slot of the bottom row; the buttons sit at bottomRow to bottomRow + 8.
		int bottomRow = getInventory().getSize() - 9;
		if (profile.hasClass()) {
			set(4, profileHead(profile), null);
			Modules mod = plugin.modules();
			// The skill tree button glows only when the viewer has more than 0 skill points to
			// spend.
			if (mod.skillTree()) {
				set(bottomRow, new ItemBuilder(Material.OAK_SAPLING)
						.name(plugin.messages().raw("gui.tree-button"))
						.lore(plugin.messages().raw("gui.points-line").replace("<points>",
								String.valueOf(plugin.stats().availableSkillPoints(profile))))
						.glow(plugin.stats().availableSkillPoints(profile) > 0).build(),
						e -> new SkillTreeGui(plugin, viewer, 0).open());
			}
			if (mod.attributes()) {
				set(bottomRow + 1, new ItemBuilder(Material.ANVIL)
						.name(plugin.messages().raw("gui.attributes-button"))
						.lore(plugin.messages().raw("gui.points-line").replace("<points>",
								String.valueOf(plugin.stats().availableAttributePoints(profile))))
						.glow(plugin.stats().availableAttributePoints(profile) > 0).build(),
						e -> new AttributesGui(plugin, viewer).open());
			}
			set(bottomRow + 2, new ItemBuilder(Material.NETHER_STAR)
					.name(plugin.messages().raw("gui.subclasses-button")).build(),
					e -> new SubclassGui(plugin, viewer).open());
			set(bottomRow + 3, new ItemBuilder(Material.ENCHANTED_BOOK)
					.name(plugin.messages().raw("gui.skills-button")).build(),
					e -> new SkillsGui(plugin, viewer).open());

			// When the race lookup gives null, the button falls back to a player head and its name
			// gets no race suffix.
			Race race = plugin.content().race(profile.getRaceId());
			if (mod.races() && !plugin.content().races().isEmpty()) {
				set(bottomRow + 4, new ItemBuilder(race == null ? Material.PLAYER_HEAD : race.icon())
						.name(plugin.messages().raw("gui.race-button")
								+ (race == null ? "" : " <white>" + Text.plain(race.name())))
						.build(),
						e -> new RaceGui(plugin, viewer).open());
			}
			if (mod.traits() && !plugin.content().traits().isEmpty()) {
				set(bottomRow + 5, new ItemBuilder(Material.AMETHYST_SHARD)
						.name(plugin.messages().raw("gui.traits-button")).build(),
						e -> {
							// Traits are rolled on the first opening if they are not yet rolled,
							// using the profile as it is at click time, and the traits screen
							// opens in either case.
							if (!plugin.profiles().get(viewer).isTraitsRolled()) {
								plugin.character().rollTraits(viewer, plugin.profiles().get(viewer), false);
							}
							new TraitsGui(plugin, viewer).open();
						});
			}
			Job job = plugin.content().job(profile.getJobId());
			// Weaknesses use bottomRow + 7 and jobs bottomRow + 6. Slots are fixed, so the order of these
			// blocks does not move buttons.
			if (mod.weaknesses()) {
				set(bottomRow + 7, new ItemBuilder(Material.FERMENTED_SPIDER_EYE)
						.name(plugin.messages().raw("gui.weaknesses-button")).build(),
						e -> new WeaknessGui(plugin, viewer).open());
			}
			// When the job lookup gives null, the button falls back to a wooden pickaxe and its
			// name gets no job suffix.
			if (mod.jobs() && !plugin.content().jobs().isEmpty()) {
				set(bottomRow + 6, new ItemBuilder(job == null ? Material.WOODEN_PICKAXE : job.icon())
						.name(plugin.messages().raw("gui.job-button")
								+ (job == null ? "" : " <white>" + Text.plain(job.name())))
						.build(),
						e -> new JobGui(plugin, viewer).open());
			}
		}
		set(bottomRow + 8, new ItemBuilder(Material.BARRIER)
				.name(plugin.messages().raw("gui.close")).build(), e -> viewer.closeInventory());
		frame();
	}

	/**
	 * Builds a head showing the viewer's skin. Its lore holds the class and level, race, job with
	 * its level and specialization, known traits, mana, and unspent points.
	 */
	private ItemStack profileHead(PlayerProfile p) {
		ItemStack head = new ItemStack(Material.PLAYER_HEAD);
		SkullMeta meta = (SkullMeta) head.getItemMeta();
		meta.setOwningPlayer(viewer);
		meta.displayName(Text.item("<gold><bold>" + viewer.getName()));
		List<Component> lore = new ArrayList<>();
		RpgClass rc = plugin.classes().effective(p);
		Race race = plugin.content().race(p.getRaceId());
		Job job = plugin.content().job(p.getJobId());
		Job.Specialization spec = plugin.jobs().spec(p);
		lore.add(Text.item("<gray>Classe : " + (rc == null ? "<dark_gray>-" : rc.name)
				+ " <gray>Niv. <white>" + p.getLevel()));
		lore.add(Text.item("<gray>Race : " + (race == null ? "<dark_gray>-" : race.name())));
		// The job level appears only when a job is found. The specialization suffix sits outside
		// that choice, so it appears whenever spec is non-null.
		lore.add(Text.item("<gray>Métier : " + (job == null ? "<dark_gray>-"
				: job.name() + " <gray>Niv. <white>" + plugin.jobs().level(p))
				+ (spec == null ? "" : " <dark_gray>(" + Text.plain(spec.name()) + ")")));
		List<String> traitNames = new ArrayList<>();
		// Trait ids with no content definition are skipped, and the "Traits" line is left out when
		// no names remain.
		for (String id : p.getTraits()) {
			Trait t = plugin.content().trait(id);
			if (t != null) {
				traitNames.add(t.name());
			}
		}
		if (!traitNames.isEmpty()) {
			lore.add(Text.item("<gray>Traits : " + String.join("<gray>, ", traitNames)));
		}
		lore.add(Component.empty());
		// Mana and its max are cut to whole numbers by the int cast, so 12.9 reads 12.
		lore.add(Text.item("<gray>Mana : <aqua>" + (int) p.getMana() + "/"
				+ (int) plugin.stats().maxMana(p)));
		lore.add(Text.item("<gray>Points d'arbre : <green>" + plugin.stats().availableSkillPoints(p)
				+ " <gray>· Attributs : <yellow>" + plugin.stats().availableAttributePoints(p)));
		meta.lore(lore);
		head.setItemMeta(meta);
		return head;
	}

	/**
	 * Lays out {@code count} slots centered in the big rows (rows 1..n-2),
	 * spacing items out when they fit.
	 */
	private int[] centeredSlots(int count) {
		// For n items in a row, the row width is 2n-1 when n is 5 or less, spaced one slot apart;
		// otherwise it is n slots side by side. The width is centered with integer division. Three
		// items in row 1 land on 11, 13 and 15. Seven items fill 10 through 16. Six items take 10
		// through 15.
		int rows = getInventory().getSize() / 9;
		List<Integer> out = new ArrayList<>();
		int row = 1;
		int remaining = count;
		// Rows stop at rows-2, so the top row stays free for the head and the last row for the
		// buttons. Items that do not fit get no slot.
		while (row < rows - 1 && remaining > 0) {
			int inRow = Math.min(7, remaining);
			int start = row * 9 + (9 - (inRow * 2 - 1 > 9 ? inRow : inRow * 2 - 1)) / 2;
			boolean spaced = inRow * 2 - 1 <= 9;
			for (int j = 0; j < inRow; j++) {
				out.add(start + (spaced ? j * 2 : j));
			}
			remaining -= inRow;
			row++;
		}
		return out.stream().mapToInt(Integer::intValue).toArray();
	}
}
