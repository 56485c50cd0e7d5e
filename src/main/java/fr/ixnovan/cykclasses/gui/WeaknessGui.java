/*
 * Gathers what weighs on the viewer into one list of item icons, in a fixed order: flaws of the
 * effective class, race flaws plus any affinity penalty, flaws of each trait, then predefined and
 * rolled weaknesses. The list fills a 7x3 grid inside a five-row inventory, with an optional
 * reroll button and a keep button on the bottom row. Keeping confirms the weaknesses, which ends
 * isCreationStep, and resumes creation.
 */
package fr.ixnovan.cykclasses.gui;

import fr.ixnovan.cykclasses.CykClasses;
import fr.ixnovan.cykclasses.content.Race;
import fr.ixnovan.cykclasses.content.Trait;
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
import org.bukkit.inventory.ItemStack;

/**
 * Écran "Faiblesses actives" : un récapitulatif par source (classe, race,
 * traits) des imperfections qui pèsent sur l'adepte + les faiblesses tirées.
 * Bouton reroll si le tirage de faiblesses est activé.
 */
public final class WeaknessGui extends Gui {

    @Override
    protected boolean moduleEnabled() {
        return plugin.modules().weaknesses();
    }

    /** cases réservées aux rendus de faiblesses (grille 7x3 centrale) */
    private static final int[] SLOTS = {
            10, 11, 12, 13, 14, 15, 16,
            19, 20, 21, 22, 23, 24, 25,
            28, 29, 30, 31, 32, 33, 34
    };

    /** étape de création tant que les faiblesses ne sont pas confirmées */
    @Override
    public boolean isCreationStep() {
        return !plugin.profiles().get(viewer).isWeaknessesConfirmed();
    }

    public WeaknessGui(CykClasses plugin, Player viewer) {
        super(plugin, viewer, 5, plugin.messages().get("weaknesses.gui-title"));
    }

    @Override
    protected void build() {
        PlayerProfile p = plugin.profiles().get(viewer);
        List<ItemStack> items = new ArrayList<>();

        // 1) imperfections de classe
        RpgClass rc = plugin.classes().effective(p);
        // Uses the effective class rather than the stored class id, and adds a card only when that
        // class has flaws.
        if (rc != null && !rc.flaws().isEmpty()) {
            ItemBuilder b = new ItemBuilder(rc.icon).name(rc.name);
            flaws(b, rc.flaws());
            items.add(b.lore("").lore(plugin.messages().raw("weaknesses.from-class")).build());
        }
        // 2) imperfections de race (+ pénalité d'affinité éventuelle)
        Race race = plugin.modules().races() ? plugin.content().race(p.getRaceId()) : null;
        // Race is null when the races module is off, so race flaws and affinity penalties are
        // skipped entirely then.
        if (race != null) {
            // Copied so appending the penalty flaws leaves the race's own list untouched.
            List<Flaw> raceFlaws = new ArrayList<>(race.flaws());
            // A penalty for the class and subclass pairing adds its flaws to the same race card.
            Race.Affinity pen = race.penaltyFor(p.getClassId(), p.getSubclassId());
            if (pen != null) raceFlaws.addAll(pen.flaws());
            if (!raceFlaws.isEmpty()) {
                ItemBuilder b = new ItemBuilder(race.icon()).name(race.name());
                flaws(b, raceFlaws);
                items.add(b.lore("").lore(plugin.messages().raw("weaknesses.from-race")).build());
            }
        }
        // 3) imperfections des traits
        if (plugin.modules().traits()) for (String id : p.getTraits()) {
            // Only reached when the traits module is on; unknown ids and traits without flaws get
            // no card.
            Trait t = plugin.content().trait(id);
            if (t == null || t.flaws().isEmpty()) continue;
            ItemBuilder b = new ItemBuilder(Material.RED_DYE).name(t.name());
            flaws(b, t.flaws());
            items.add(b.lore("").lore(plugin.messages().raw("weaknesses.from-trait")).build());
        }
        // 4) faiblesses prédéfinies + tirages
        List<Weakness> imposed = plugin.character().predefinedOf(p);
        // Copied before removeAll so the character service's list is left as is; a weakness that
        // is both predefined and rolled is then shown once, labelled as imposed.
        List<Weakness> rolled = new ArrayList<>(plugin.character().rolledOf(p));
        rolled.removeAll(imposed);
        imposed.forEach(w -> items.add(icon(w, plugin.messages().raw("weaknesses.imposed"))));
        rolled.forEach(w -> items.add(icon(w, plugin.messages().raw("weaknesses.rolled"))));

        // SLOTS covers rows 1 to 3, columns 1 to 7 of the 45-slot inventory, keeping the outer
        // ring free; items past the 21st are not shown.
        for (int i = 0; i < items.size() && i < SLOTS.length; i++) {
            set(SLOTS[i], items.get(i), null);
        }
        // Slot 22 is the centre of the grid, used when no source produced any card.
        if (items.isEmpty()) {
            set(22, new ItemBuilder(Material.TOTEM_OF_UNDYING)
                    .name(plugin.messages().raw("weaknesses.none")).build(), null);
        }
        // The reroll button at 39 exists only when weakness rolling is on, while keep at 41 is
        // always placed; both flank the bottom-row centre 40.
        if (plugin.character().weaknessRollEnabled()) {
            int left = plugin.character().weaknessRerollsLeft(p);
            set(39, new ItemBuilder(left > 0 ? Material.ENDER_EYE : Material.ENDER_PEARL)
                    .name(plugin.messages().raw("weaknesses.reroll").replace("<left>", String.valueOf(left)))
                    .lore(plugin.messages().raw("weaknesses.reroll-desc"))
                    .build(), e -> { plugin.character().rerollWeaknesses(viewer); open(); });
        }
        set(41, new ItemBuilder(Material.LIME_CONCRETE)
                .name(plugin.messages().raw("weaknesses.keep")).build(), e -> {
            // Same order as the trait screen: the flag is set before continueCreation runs so that
            // call sees the weaknesses confirmed.
            p.setWeaknessesConfirmed(true);
            viewer.closeInventory();
            plugin.character().continueCreation(viewer);
        });
        frame();
    }

    /**
     * Shared by the source cards and icon: each flaw becomes a red bullet followed by its gray
     * description.
     */
    private static void flaws(ItemBuilder b, List<Flaw> flaws) {
        for (Flaw f : flaws) b.lore("<red>• </red><gray>" + f.description);
    }

    private ItemStack icon(Weakness w, String origin) {
        // même anatomie que TraitsGui : description, puis
        // modificateurs sous séparateur
        ItemBuilder b = new ItemBuilder(w.icon()).name(w.name());
        // Severity is an optional first lore line, skipped when empty.
        if (!w.severity().isEmpty()) b.lore(w.severity());
        b.lore(Text.itemLore(w.description()));
        List<String> mods = w.modifiers().describe();
        // Same detail block as a trait card, and the origin label always ends the lore after a
        // blank line.
        if (!mods.isEmpty() || !w.flaws().isEmpty() || !w.effects().isEmpty()) {
            b.lore("");
            mods.forEach(l -> b.lore("<gray>• " + l));
            // Effect key with underscores as spaces and amplifier plus one, as on the trait
            // screen.
            w.effects().forEach(e -> b.lore("<gray>• <aqua>"
                    + e.type().getKey().getKey().replace('_', ' ') + " "
                    + (e.amplifier() + 1)));
            flaws(b, w.flaws());
        }
        return b.lore("").lore(origin).build();
    }
}
