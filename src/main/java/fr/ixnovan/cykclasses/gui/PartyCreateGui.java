/*
 * Lets a player set a party's XP mode and friendly fire before creating it. Both choices live in
 * instance fields, start from config defaults, and are toggled by clicks that call open() again to
 * redraw. The create button passes the current pair to the party service.
 */
package fr.ixnovan.cykclasses.gui;

import fr.ixnovan.cykclasses.CykClasses;
import fr.ixnovan.cykclasses.party.Party;
import fr.ixnovan.cykclasses.util.ItemBuilder;
import fr.ixnovan.cykclasses.util.Text;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/** Réglages de la party au moment de sa création. */
public final class PartyCreateGui extends Gui {

    /**
     * Current XP-mode choice. The toggle flips it relative to the value read when build last ran,
     * so each click alternates between SHARED and EQUAL.
     */
    private Party.XpMode mode;
    /**
     * Current friendly-fire choice, inverted on each click of its button.
     */
    private boolean friendlyFire;

    public PartyCreateGui(CykClasses plugin, Player viewer) {
        super(plugin, viewer, 3, plugin.messages().get("party.gui-title"));
        // Only a config value equal to EQUAL, ignoring case, selects EQUAL. Any other value,
        // including the SHARED default or an unrecognised string, yields SHARED.
        this.mode = "EQUAL".equalsIgnoreCase(plugin.getConfig().getString("party.default-xp-mode", "SHARED"))
                ? Party.XpMode.EQUAL : Party.XpMode.SHARED;
        // Friendly fire defaults to on when the config key is absent.
        this.friendlyFire = plugin.getConfig().getBoolean("party.default-friendly-fire", true);
    }

    @Override
    protected void build() {
        // The per-member bonus is shown as a rounded percentage, e.g. 0.10 becomes 10.
        double bonus = plugin.getConfig().getDouble("party.shared-bonus-per-member", 0.10);

        // Mode d'XP
        boolean shared = mode == Party.XpMode.SHARED;
        set(11, new ItemBuilder(shared ? Material.EXPERIENCE_BOTTLE : Material.ENCHANTED_BOOK)
                .name(plugin.messages().raw("party.gui-xp-name") + " <white>" + plugin.parties().modeName(mode))
                .lore(plugin.messages().raw(shared ? "party.gui-xp-shared-desc" : "party.gui-xp-equal-desc")
                        .replace("<bonus>", String.valueOf(Math.round(bonus * 100))))
                .lore("")
                .lore(plugin.messages().raw("party.gui-click-toggle"))
                .glow(true).build(), e -> { mode = shared ? Party.XpMode.EQUAL : Party.XpMode.SHARED; open(); });

        // Friendly-fire
        set(13, new ItemBuilder(friendlyFire ? Material.IRON_SWORD : Material.SHIELD)
                .name(plugin.messages().raw("party.gui-ff-name") + " <white>" + plugin.parties().ffName(friendlyFire))
                .lore(plugin.messages().raw(friendlyFire ? "party.gui-ff-on-desc" : "party.gui-ff-off-desc"))
                .lore(plugin.messages().raw("party.gui-support-desc"))
                .lore("")
                .lore(plugin.messages().raw("party.gui-click-toggle"))
                .build(), e -> { friendlyFire = !friendlyFire; open(); });

        // Créer
        set(15, new ItemBuilder(Material.LIME_CONCRETE).name(plugin.messages().raw("party.gui-create"))
                .lore(plugin.messages().raw("party.gui-create-desc"))
                .lore(Text.item("<gray>Max. <white>" + plugin.parties().maxSize() + "</white> joueurs"))
                .build(), e -> {
                    // The inventory closes before the party is created, using the mode and
                    // friendly-fire values held at the moment of the click.
                    viewer.closeInventory();
                    plugin.parties().create(viewer, mode, friendlyFire);
                });

        set(26, new ItemBuilder(Material.BARRIER).name(plugin.messages().raw("gui.close")).build(),
                e -> viewer.closeInventory());
        // Decoration is applied only after the four buttons occupy slots 11, 13, 15 and 26.
        frame();
    }
}
