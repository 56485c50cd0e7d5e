/*
 * Builds a four-row menu that shows each specialization of the viewer's job as a clickable item
 * and lets the player pick one. Its lore lists the description, modifiers, potion effects, stat
 * bonuses and a status line. The player's current spec and job level are read once per build() and
 * decide the icon, the glow and the status line. A successful click calls open() again, so the
 * items are rebuilt from the new state.
 */
package fr.ixnovan.cykclasses.gui;

import fr.ixnovan.cykclasses.CykClasses;
import fr.ixnovan.cykclasses.content.Job;
import fr.ixnovan.cykclasses.data.PlayerProfile;
import fr.ixnovan.cykclasses.util.ItemBuilder;
import fr.ixnovan.cykclasses.util.Text;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/** Specialization picker for the player's job. */
public final class SpecGui extends Gui {

    public SpecGui(CykClasses plugin, Player viewer) {
        super(plugin, viewer, 4, plugin.messages().get("spec.gui-title"));
    }

    @Override protected void build() {
        PlayerProfile p = plugin.profiles().get(viewer);
        Job job = plugin.content().job(p.getJobId());
        // With no job there is nothing to list, so the menu closes before any slot is set.
        if (job == null) { viewer.closeInventory(); return; }
        Job.Specialization current = plugin.jobs().spec(p);
        int level = plugin.jobs().level(p);
        List<Job.Specialization> specs = new ArrayList<>(job.specializations().values());

        // The slots are centred by count. Zero specs fall to the default and place nothing; the
        // default holds 8 slots, so a ninth spec and later ones are not shown.
        int[] layout = switch (specs.size()) {
            case 1 -> new int[]{13};
            case 2 -> new int[]{11, 15};
            case 3 -> new int[]{11, 13, 15};
            default -> new int[]{10, 12, 14, 16, 19, 21, 23, 25};
        };

        for (int i = 0; i < specs.size() && i < layout.length; i++) {
            Job.Specialization sp = specs.get(i);
            // Specs are matched by id, so a null current spec means nothing is marked chosen.
            boolean chosen = current != null && current.id().equals(sp.id());
            boolean unlocked = level >= sp.minLevel();
            // Chosen or unlocked → the spec's own icon; otherwise greyed out.
            ItemBuilder b = new ItemBuilder(chosen || unlocked ? sp.icon() : Material.GRAY_DYE)
                    .name(sp.name())
                    .lore(Text.itemLore(sp.description()))
                    .glow(chosen);
            b.lore("").lore(plugin.messages().raw("spec.bonuses"));
            sp.modifiers().describe().forEach(l -> b.lore("<gray>• " + l));
            // Turns the effect key into a readable name plus a one-based level, e.g. night_vision
            // with amplifier 0 becomes "night vision 1".
            sp.effects().forEach(ef -> b.lore("<gray>• <aqua>"
                    + ef.type().getKey().getKey().replace('_', ' ') + " " + (ef.amplifier() + 1)));
            // Job-specific stat bonuses, with up to three of their targets.
            for (Job.Bonus bo : sp.bonuses()) {
                // An empty target list reads as the "on all" message. Otherwise the first three
                // regex sources are simplified and joined, e.g. "IRON_.*" becomes "iron_*".
                String on = bo.targets().isEmpty()
                        ? plugin.messages().raw("spec.on-all")
                        : bo.targets().stream().limit(3)
                                .map(pt -> pt.pattern().replace(".*", "*").replace("\\.", ".").toLowerCase(Locale.ROOT))
                                .reduce((a, c) -> a + ", " + c).orElse("");
                // Zero values are skipped, and an xp multiplier of 1 is skipped as no change. Only
                // rarity, power and xp lines carry the target list.
                if (bo.rarityLevels() != 0) b.lore("<gray>• <green>+" + bo.rarityLevels() + " "
                        + plugin.messages().raw("spec.rarity") + " <dark_gray>(" + on + ")");
                // Power is a fraction shown as a rounded percent, e.g. 0.15 gives "+15%".
                if (bo.power() != 0) b.lore("<gray>• <green>+" + Math.round(bo.power() * 100) + "% "
                        + plugin.messages().raw("spec.power") + " <dark_gray>(" + on + ")");
                if (bo.purity() != 0) b.lore("<gray>• <green>+" + Math.round(bo.purity()) + " "
                        + plugin.messages().raw("spec.purity"));
                if (bo.gemChance() != 0) b.lore("<gray>• <green>+" + Text.format(bo.gemChance() * 100) + "% "
                        + plugin.messages().raw("spec.gem-chance"));
                if (bo.xpMultiplier() != 1) b.lore("<gray>• <green>x" + Text.format(bo.xpMultiplier()) + " "
                        + plugin.messages().raw("spec.xp") + " <dark_gray>(" + on + ")");
            }
            b.lore("");
            // The first matching case wins: the chosen spec, then a locked line when another spec
            // is already taken, then clickable, else the required level.
            if (chosen) b.lore(plugin.messages().raw("spec.current"));
            else if (current != null) b.lore(plugin.messages().raw("spec.locked-choice"));
            else if (unlocked) b.lore(plugin.messages().raw("gui.click-choose"));
            else b.lore(plugin.messages().raw("spec.need-level").replace("<level>", String.valueOf(sp.minLevel())));

            set(layout[i], b.build(), e -> {
                // Every entry gets this handler, locked or not. chooseSpec decides, and the menu
                // is redrawn only when it returns true.
                if (plugin.jobs().chooseSpec(viewer, sp)) open();
            });
        }

        set(27, new ItemBuilder(Material.ARROW).name(plugin.messages().raw("gui.back")).build(),
                e -> new JobGui(plugin, viewer).open());
        set(35, new ItemBuilder(Material.BARRIER).name(plugin.messages().raw("gui.close")).build(),
                e -> viewer.closeInventory());
        // The back and close buttons sit in slots 27 and 35, the ends of the fourth row when rows
        // are nine wide.
        frame();
    }
}
