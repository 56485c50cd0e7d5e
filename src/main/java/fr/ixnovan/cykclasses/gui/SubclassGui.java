/*
 * Builds a four-row menu listing the subclasses of the player's current class. Each entry shows
 * its description, its requirements with progress and a status line. Requirements are checked
 * against the profile and viewer on every build. A click asks the class service to assign the
 * subclass, and the menu closes on success.
 */
package fr.ixnovan.cykclasses.gui;

import fr.ixnovan.cykclasses.CykClasses;
import fr.ixnovan.cykclasses.data.PlayerProfile;
import fr.ixnovan.cykclasses.model.Requirement;
import fr.ixnovan.cykclasses.model.RpgClass;
import fr.ixnovan.cykclasses.util.ItemBuilder;
import fr.ixnovan.cykclasses.util.Text;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/** Subclass picker — lists the subclasses of the chosen class and their requirements. */
public final class SubclassGui extends Gui {

    public SubclassGui(CykClasses plugin, Player viewer) {
        super(plugin, viewer, 4, plugin.messages().get("gui.subclass-title"));
    }

    @Override protected void build() {
        PlayerProfile profile = plugin.profiles().get(viewer);
        RpgClass base = plugin.classes().get(profile.getClassId());
        // With no base class the menu closes before any slot is set.
        if (base == null) { viewer.closeInventory(); return; }

        List<RpgClass> subs = new ArrayList<>(base.subclasses().values());
        // The default layout has 9 slots, so a tenth subclass and later ones are not placed.
        int[] layout = switch (subs.size()) {
            case 0 -> new int[]{};
            case 1 -> new int[]{13};
            case 2 -> new int[]{11, 15};
            case 3 -> new int[]{11, 13, 15};
            case 4 -> new int[]{10, 12, 14, 16};
            default -> new int[]{9, 11, 13, 15, 17, 19, 21, 23, 25};
        };

        // The placeholder item has a null handler, so it only informs.
        if (subs.isEmpty()) set(13, new ItemBuilder(Material.PAPER)
                .name(plugin.messages().raw("no-subclasses")).build(), null);

        for (int i = 0; i < subs.size() && i < layout.length; i++) {
            RpgClass sub = subs.get(i);
            // A player with no subclass compares against null and matches nothing.
            boolean current = sub.id.equals(profile.getSubclassId());
            boolean met = true;

            ItemBuilder b = new ItemBuilder(sub.icon).name(sub.name)
                    .lore(ClassLore.describe(plugin, sub));
            // List each requirement with its state; progress is shown for unmet ones.
            if (!sub.requirements().isEmpty()) {
                b.lore(Text.item("")).lore(plugin.messages().item("gui.requirements-header"));
                for (Requirement r : sub.requirements()) {
                    boolean ok = r.isMet(profile, viewer);
                    // &= does not short-circuit, so every requirement is still checked and listed.
                    met &= ok;
                    if (ok) b.lore(plugin.messages().item("gui.requirement-done",
                            Text.ph("desc", r.description)));
                    else b.lore(plugin.messages().item("gui.requirement-todo",
                            Text.ph("desc", r.description),
                            Text.ph("progress", Text.format(Math.floor(r.progress(profile, viewer)))),
                            Text.ph("goal", Text.format(r.goal()))));
                }
            }
            b.lore(Text.item(""));
            // When a different subclass is already set, neither branch runs and the entry gets no
            // status line or glow.
            if (current) b.lore(plugin.messages().item("gui.current")).glow(true);
            else if (profile.getSubclassId() == null) {
                b.lore(plugin.messages().item(met ? "gui.click-choose" : "gui.click-locked")).glow(met);
            }

            set(layout[i], b.build(), e -> {
                // Locked entries also reach chooseSubclass, which makes the final check.
                if (plugin.classService().chooseSubclass(viewer, sub)) viewer.closeInventory();
            });
        }

        set(27, new ItemBuilder(Material.ARROW).name(plugin.messages().raw("gui.back")).build(),
                e -> new ClassSelectGui(plugin, viewer).open());
        set(35, new ItemBuilder(Material.BARRIER).name(plugin.messages().raw("gui.close")).build(),
                e -> viewer.closeInventory());
        frame();
    }
}
