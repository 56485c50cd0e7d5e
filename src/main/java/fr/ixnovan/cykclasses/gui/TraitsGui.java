/*
 * Renders the viewer's drawn traits as icons in a three-row inventory, with reroll and keep
 * buttons on the bottom row. build resolves the stored trait ids, picks a centred layout from how
 * many resolved, and writes each trait's modifiers, effects and flaws into lore. Keeping sets the
 * confirmed flag, which ends the creation step, then resumes the creation flow.
 */
package fr.ixnovan.cykclasses.gui;

import fr.ixnovan.cykclasses.CykClasses;
import fr.ixnovan.cykclasses.content.Trait;
import fr.ixnovan.cykclasses.data.PlayerProfile;
import fr.ixnovan.cykclasses.model.Flaw;
import fr.ixnovan.cykclasses.util.ItemBuilder;
import fr.ixnovan.cykclasses.util.Text;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/**
 * Traits : affiche les traits tirés à la création. L'adepte peut RELANCER
 * la roue tant qu'il lui reste des rerolls, ou garder ses traits.
 *
 * <p>Disposition dynamique (symétrique, centrée en ligne 2) :
 * 1→13, 2→12/14, 3→11/13/15, 4→10/12/14/16, 5 et plus→9/10/11/12/13/14/15/16/17.</p>
 */
public final class TraitsGui extends Gui {

    @Override
    protected boolean moduleEnabled() {
        return plugin.modules().traits();
    }

    /** étape de création tant que les traits ne sont pas confirmés */
    @Override
    public boolean isCreationStep() {
        return !plugin.profiles().get(viewer).isTraitsConfirmed();
    }

    public TraitsGui(CykClasses plugin, Player viewer) {
        super(plugin, viewer, 3, plugin.messages().get("traits.gui-title"));
    }

    @Override
    protected void build() {
        PlayerProfile p = plugin.profiles().get(viewer);
        List<Trait> traits = new ArrayList<>();
        // Ids the content registry does not know are dropped here, so the layout is sized by
        // resolved traits only.
        for (String id : p.getTraits()) {
            Trait t = plugin.content().trait(id);
            if (t != null) traits.add(t);
        }
        // Row two of the 27-slot inventory spans slots 9 to 17 with 13 in the middle: three traits
        // give 11, 13 and 15, and five or more use the whole row.
        int[] layout = switch (traits.size()) {
            case 1 -> new int[]{13};
            case 2 -> new int[]{12, 14};
            case 3 -> new int[]{11, 13, 15};
            case 4 -> new int[]{10, 12, 14, 16};
            case 0 -> new int[0];
            default -> new int[]{9, 10, 11, 12, 13, 14, 15, 16, 17};
        };
        if (traits.isEmpty()) {
            set(13, new ItemBuilder(Material.PAPER)
                    .name(plugin.messages().raw("traits.none")).build(), null);
        }
        // Also bounded by the layout, so with more than nine traits only the first nine are shown.
        for (int i = 0; i < traits.size() && i < layout.length; i++) {
            Trait t = traits.get(i);
            // Unique positive traits get a nether star; glow marks unique or epic traits.
            Material icon = switch (t.kind()) {
                case POSITIVE -> t.unique() ? Material.NETHER_STAR : Material.LIME_DYE;
                case NEGATIVE -> Material.RED_DYE;
                case MIXED -> Material.ORANGE_DYE;
            };
            ItemBuilder b = new ItemBuilder(icon).name(t.name())
                    .glow(t.unique() || t.rarity() == Trait.Rarity.EPIC)
                    .lore(t.rarity().label)
                    .lore(Text.itemLore(t.description()));
            List<String> mods = t.modifiers().describe();
            // The blank separator line is added only when at least one detail line follows it.
            if (!mods.isEmpty() || !t.flaws().isEmpty() || !t.effects().isEmpty()) {
                b.lore("");
                mods.forEach(l -> b.lore("<gray>• " + l));
                // Shows the effect key with underscores as spaces and the amplifier plus one, so
                // slow_falling at amplifier 1 reads slow falling 2.
                t.effects().forEach(e -> b.lore("<gray>• <aqua>"
                        + e.type().getKey().getKey().replace('_', ' ') + " "
                        + (e.amplifier() + 1)));
                for (Flaw f : t.flaws()) b.lore("<red>• </red><gray>" + f.description);
            }
            set(layout[i], b.build(), null);
        }
        // Only the icon depends on the remaining count; the click handler calls rerollTraits and
        // then open() to show the new draw.
        int left = plugin.character().rerollsLeft(p);
        set(21, new ItemBuilder(left > 0 ? Material.ENDER_EYE : Material.ENDER_PEARL)
                .name(plugin.messages().raw("traits.reroll").replace("<left>", String.valueOf(left)))
                .lore(plugin.messages().raw("traits.reroll-desc"))
                .build(), e -> { plugin.character().rerollTraits(viewer); open(); });
        set(23, new ItemBuilder(Material.LIME_CONCRETE)
                .name(plugin.messages().raw("traits.keep")).build(), e -> {
            // The flag is set before continueCreation runs, so that call already sees the traits
            // confirmed.
            p.setTraitsConfirmed(true);
            viewer.closeInventory();
            plugin.character().continueCreation(viewer);
        });
        frame();
    }
}
