/*
 * Builds the race selection inventory with one icon per race, laid out like the job menu. Each
 * icon shows stat bonuses and effects, the race's flaws plus any imposed entries from content, and
 * how the race fits the viewer's effective class. Fit is read from the profile's class and
 * subclass ids: a penalty affinity, when present, is listed with its description, modifiers and
 * flaws. Otherwise a recommendation line appears if the race recommends the class's root. Clicking
 * a race asks the character service to choose it, and the inventory closes on success.
 */
package fr.ixnovan.cykclasses.gui;

import fr.ixnovan.cykclasses.CykClasses;
import fr.ixnovan.cykclasses.content.Race;
import fr.ixnovan.cykclasses.content.Weakness;
import fr.ixnovan.cykclasses.data.PlayerProfile;
import fr.ixnovan.cykclasses.model.Flaw;
import fr.ixnovan.cykclasses.model.RpgClass;
import fr.ixnovan.cykclasses.util.ItemBuilder;
import fr.ixnovan.cykclasses.util.Text;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/**
 * Choix de la race. Chaque race montre ce qu'elle donne : stats, passifs, ET ses
 * défauts (flaws + faiblesses imposées). Quand une race est mal adaptée à la classe ou sous-classe
 * du joueur, la pénalité correspondante est affichée.
 */
public final class RaceGui extends Gui {

    public RaceGui(CykClasses plugin, Player viewer) {
        super(plugin, viewer, rows(plugin), plugin.messages().get("race.gui-title"));
    }

    private static int rows(CykClasses plugin) {
        // Uses the same sizing as the job menu: seven races per row plus two rows, clamped to
        // 3..6. For example, 15 races give ceil(15/7) + 2 = 5 rows.
        return Math.max(3, Math.min(6, (int) Math.ceil(plugin.content().races().size() / 7.0) + 2));
    }

    @Override
    protected void build() {
        PlayerProfile p = plugin.profiles().get(viewer);
        RpgClass rc = plugin.classes().effective(p);
        // The race list is copied before iterating.
        List<Race> races = new ArrayList<>(plugin.content().races());

        int slot = 10;
        for (Race race : races) {
            // Jumps from the right border column to column 1 of the next row, and the next check
            // stops before the bottom row.
            if (slot % 9 == 8) slot += 2;
            if (slot >= getInventory().getSize() - 9) break;
            boolean current = race.id().equals(p.getRaceId());
            ItemBuilder b = new ItemBuilder(race.icon())
                    .name(race.name())
                    .lore(Text.itemLore(race.description()))
                    .glow(current);

            List<String> bonus = race.modifiers().describe();
            if (!bonus.isEmpty()) {
                b.lore("").lore(plugin.messages().raw("gui.stats-header"));
                bonus.forEach(l -> b.lore("<gray>• " + l));
            }
            if (!race.effects().isEmpty()) {
                race.effects().forEach(e -> b.lore("<gray>• <aqua>"
                        + e.type().getKey().getKey().replace('_', ' ') + " " + (e.amplifier() + 1)));
            }

            // ── Les défauts de la race : ce que ça lui coûte ─────────────────────────
            List<Weakness> imposed = plugin.modules().weaknesses()
                    ? plugin.content().predefinedWeaknesses(race.id(), null, null) : List.of();
            // Imposed entries are looked up only when the corresponding module is enabled.
            // Otherwise the list is empty, and only the race's own flaws can open this section.
            if (!race.flaws().isEmpty() || !imposed.isEmpty()) {
                b.lore("").lore(plugin.messages().raw("gui.flaws-header"));
                for (Flaw f : race.flaws()) b.lore("<red>• </red><gray>" + f.description);
                imposed.forEach(w -> b.lore("<red>• </red>" + w.name()));
            }

            // ── Adaptation : si la race jure avec la classe/sous-classe, son revers s'affiche ──
            b.lore("");
            Race.Affinity pen = race.penaltyFor(p.getClassId(), p.getSubclassId());
            // The penalty needs an effective class to name. Without one, neither the penalty nor
            // the recommendation is shown, leaving only the blank spacer line.
            if (rc != null && pen != null) {
                b.lore(plugin.messages().raw("race.unsuited").replace("<class>", Text.plain(rc.name)));
                b.lore("<red>  " + pen.description());
                pen.modifiers().describe().forEach(l -> b.lore("<gray>  • " + l));
                for (Flaw f : pen.flaws()) b.lore("<red>  • </red><gray>" + f.description);
            } else if (rc != null && race.recommended().contains(rc.root().id)) {
                b.lore(plugin.messages().raw("race.recommended").replace("<class>", Text.plain(rc.root().name)));
            }

            b.lore("");
            b.lore(plugin.messages().raw(current ? "race.current-label" : "gui.click-choose"));

            set(slot++, b.build(), e -> {
                // The inventory stays open when chooseRace returns false.
                if (plugin.character().chooseRace(viewer, race)) viewer.closeInventory();
            });
        }
        set(getInventory().getSize() - 1, new ItemBuilder(Material.BARRIER)
                .name(plugin.messages().raw("gui.close")).build(), e -> viewer.closeInventory());
        // The close button occupies the very last slot, and framing follows once all icons are
        // set.
        frame();
    }
}
