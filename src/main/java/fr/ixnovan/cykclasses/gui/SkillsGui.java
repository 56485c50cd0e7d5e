/*
 * Lists the active skills of the viewer's effective class in a four-row inventory, showing mana,
 * health and cooldown costs and marking skills above the profile's level as locked. Clicking a
 * skill closes the inventory and passes the skill to the skill service to cast. The bottom row has
 * a back button leading to class selection and a close button.
 */
package fr.ixnovan.cykclasses.gui;

import fr.ixnovan.cykclasses.CykClasses;
import fr.ixnovan.cykclasses.data.PlayerProfile;
import fr.ixnovan.cykclasses.model.RpgClass;
import fr.ixnovan.cykclasses.model.SkillDefinition;
import fr.ixnovan.cykclasses.util.ItemBuilder;
import fr.ixnovan.cykclasses.util.Text;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/** Liste des compétences actives de la classe, avec coûts et niveau de déblocage. */
public final class SkillsGui extends Gui {

    public SkillsGui(CykClasses plugin, Player viewer) {
        super(plugin, viewer, 4, title(plugin, viewer));
    }

    /**
     * Built statically for the super constructor. A viewer with no effective class gets "?" as the
     * class name.
     */
    private static Component title(CykClasses plugin, Player viewer) {
        RpgClass rc = plugin.classes().effective(plugin.profiles().get(viewer));
        return plugin.messages().get("gui.skills-title",
                Text.ph("class", rc == null ? "?" : Text.plain(rc.name)));
    }

    @Override
    protected void build() {
        PlayerProfile profile = plugin.profiles().get(viewer);
        RpgClass rc = plugin.classes().effective(profile);
        // Without an effective class, the menu closes before any item is placed.
        if (rc == null) { viewer.closeInventory(); return; }

        List<SkillDefinition> skills = new ArrayList<>(rc.skills().values());
        // These fourteen slots are columns 1 to 7 of rows 1 and 2. Skills beyond the fourteenth
        // are not shown, and the on-screen numbering follows the skill map's iteration order.
        int[] slots = {10, 11, 12, 13, 14, 15, 16, 19, 20, 21, 22, 23, 24, 25};
        for (int i = 0; i < skills.size() && i < slots.length; i++) {
            SkillDefinition s = skills.get(i);
            // A skill is unlocked once the profile level reaches its unlockLevel. Locked skills
            // show a gray dye and no click hint.
            boolean unlocked = profile.getLevel() >= s.unlockLevel;

            ItemBuilder b = new ItemBuilder(unlocked ? s.icon : Material.GRAY_DYE)
                    .name("<white>" + (i + 1) + ". </white>" + s.name)
                    .lore(Text.itemLore(s.description))
                    .lore(Text.item(""));
            if (s.manaCost > 0)
                b.lore(plugin.messages().item("gui.skill-mana", Text.ph("mana", Text.format(s.manaCost))));
            // The health cost is halved for the heart display, e.g. 6 becomes 3❤, since two health
            // points make one heart.
            if (s.healthCost > 0)
                b.lore(plugin.messages().item("gui.skill-health", Text.ph("health", Text.format(s.healthCost / 2) + "❤")));
            b.lore(plugin.messages().item("gui.skill-cooldown", Text.ph("cooldown", Text.format(s.cooldown))));
            b.lore(plugin.messages().item(unlocked ? "gui.skill-unlock" : "gui.skill-locked",
                    Text.ph("level", s.unlockLevel)));
            if (unlocked) b.lore(plugin.messages().item("gui.skill-click"));

            set(slots[i], b.build(), e -> { viewer.closeInventory(); plugin.skills().cast(viewer, s); });
        }

        set(27, new ItemBuilder(Material.ARROW).name(plugin.messages().raw("gui.back")).build(),
                e -> new ClassSelectGui(plugin, viewer).open());
        set(35, new ItemBuilder(Material.BARRIER).name(plugin.messages().raw("gui.close")).build(),
                e -> viewer.closeInventory());
        // Framing runs after the skills and the two bottom buttons at slots 27 and 35 are placed.
        frame();
    }
}
