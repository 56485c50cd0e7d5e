/*
 * Gear tests cover item rules from items.yml, forge crafting with rarities and stats, unique
 * forged items, and gems from drop through refining to socketing. Some tests replace or edit a
 * data file and restart or reload so the new content is used. They then act through commands and
 * clicks, and check chat output, the shown inventory or maximum health. restartWith writes a whole
 * file before the restart. maxHealth reads the live attribute, so the bonus from worn gear can be
 * compared before and after equipping.
 */
package fr.ixnovan.cykclasses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.bukkit.attribute.Attribute;
import org.junit.jupiter.api.Test;

/** Item restrictions (job 20), forge (job 22) and gems (job 23). */
class GearTest extends ServerTest {

    /** Writes a file of the data folder and restarts the server on it. */
    private void restartWith(String path, String text) throws Exception {
        // The whole file is replaced, so after the restart only the keys written here exist in it.
        Files.writeString(dataFile(path).toPath(), text);
        start(true, true);
    }

    private double maxHealth(String name) {
        return online(name).getAttribute(Attribute.MAX_HEALTH).getValue();
    }

    @Test
    void itemsYmlRuleRefusesAnAttackUntilItsLevelIsMet() {
        player("alice", "guerrier");
        String zombie = run("close alice", "give alice NETHERITE_SWORD", "hold alice 3", "spawn zombie")
                .replaceAll("(?s).*#(\\d+).*", "$1");
        String out = run("attack alice " + zombie);
        // Below level 30 the attack is refused and deals no damage; at level 30 the same attack
        // hurts.
        assertTrue(out.contains("[alice] [CykClasses] Objet réservé : niv. 30.") && !out.contains("hurt"), out);
        assertTrue(run("console /classe niveau alice 30", "attack alice " + zombie).contains("zombie #" + zombie + " hurt"));
    }

    @Test
    void wornArmourRefusedByItsRuleIsTakenOffWithTheRuleMessage() {
        player("alice", "guerrier");
        // The 40 ticks give the equipment check time to run and take the chestplate off.
        String out = run("wear alice NETHERITE_CHESTPLATE", "tick 40");
        assertTrue(out.contains("[alice] [CykClasses] Il faut 10 points de Force pour porter cette armure."), out);
        assertNull(online("alice").getInventory().getChestplate());
    }

    @Test
    void forgeCraftGivesRarityAndStatsThatCountOnceWorn() throws Exception {
        // One rarity rolling exactly one stat, health fixed at 4, and no negative chance make the
        // crafted result predictable: +4 PV.
        restartWith("forge.yml", """
                rarities:
                  RARE:
                    name: "Rare"
                    stats: [1, 1]
                    sockets: 1
                    negative-chance: 0
                stat-pool:
                  armor:
                    health: [4, 4]
                """);
        player("alice", "guerrier");
        // bob has only joined, and his chestplate is crafted plain: the line ends right after the
        // item name.
        assertTrue(run("join bob", "craft bob IRON_CHESTPLATE").contains("bob crafted IRON_CHESTPLATE\n"));
        // Past the creation menu that reopens at 40 ticks and the first equipment check.
        run("tick 40", "alice /metier", "click alice 11");
        // After slot 11 of the job menu (Forgeron, per JobTest.worker), alice's craft carries the
        // Rare rarity, her name and +4 PV.
        String out = run("craft alice IRON_CHESTPLATE");
        assertTrue(out.contains("IRON_CHESTPLATE \"Iron Chestplate\" | Rare | Forgé par alice | • +4 PV"), out);
        double before = maxHealth("alice");
        // The clicks move the chestplate from slot 2 to the chest slot 38; 20 ticks later maximum
        // health is exactly 4 higher.
        run("click alice 2", "click alice 38", "tick 20");
        assertEquals(before + 4, maxHealth("alice"), 1e-9);
    }

    @Test
    void uniqueIsForgedOnceThenTheBestOtherRarityIsGiven() {
        player("alice", "guerrier");
        run("close alice", "op alice", "give alice DIAMOND_SWORD", "give alice DIAMOND_SWORD", "hold alice 3");
        // The first UNIQUE forge announces the item on the console.
        String out = run("alice /classe forger UNIQUE");
        assertTrue(out.contains("[console] alice a forgé l'objet unique Lame du roi déchu !"), out);
        // A second unique request, on the other sword, gives a Légendaire instead, and
        // forge-uniques.yml keeps the record.
        out = run("hold alice 4", "alice /classe forger UNIQUE", "show alice");
        assertTrue(out.contains("(slot 2) DIAMOND_SWORD \"Lame du roi déchu\" | Unique"), out);
        assertTrue(out.contains("(slot 3) DIAMOND_SWORD \"Diamond Sword\" | Légendaire"), out);
        assertTrue(dataFile("forge-uniques.yml").exists());
    }

    @Test
    void rawGemDropsIsRefinedAtTheJewelerAndSocketedByClick() throws Exception {
        // A single emerald gem for armour, with the base drop chance set to 1, so the ore broken
        // below drops it.
        restartWith("gems.yml", """
                gems:
                  emeraude:
                    name: "<green>Émeraude"
                    material: EMERALD
                    applies-to: [ARMOR]
                    stats:
                      health: 2
                drops:
                  base-chance: 1
                """);
        player("alice", "guerrier");
        // Slot 12 of the job menu is the job that earns Joaillier XP; the diamond ore set at 0 64
        // 1 is broken and 12 ticks let the drop arrive.
        run("tick 40", "alice /metier", "click alice 12", "op alice", "setblock 0 64 1 DIAMOND_ORE", "break alice",
                "tick 12");
        assertTrue(run("show alice").contains("(slot 2) EMERALD \"Émeraude brut\""));
        // At the stonecutter, slot 19 refines the raw gem, giving jeweler XP and a purity line.
        String out = run("use alice STONECUTTER", "click alice 19", "close alice", "show alice");
        assertTrue(out.contains("+10 XP Joaillier") && out.contains("(slot 2) EMERALD \"Émeraude\""), out);
        assertTrue(out.contains("| Pureté : "), out);
        // The held iron chestplate is forged as RARE and worn, because only forge pieces take
        // gems.
        run("give alice IRON_CHESTPLATE", "hold alice 4", "alice /classe forger RARE", "click alice 3", "click alice 38",
                "tick 20");
        double before = maxHealth("alice");
        // Clicking the gem, then the worn chestplate, sockets it; after 20 ticks the gem's health
        // raises the maximum.
        assertTrue(run("click alice 2", "click alice 38").contains("[alice] [CykClasses] Gemme sertie."));
        run("tick 20");
        assertTrue(maxHealth("alice") > before);
    }

    @Test
    void gemDropsAndTheJewelerAreOnlyForTheirJobs() throws Exception {
        // The drop chance is raised to 1, but with slot 11's job (Forgeron) no raw gem drops and
        // the stonecutter offers no jeweler step.
        edit("gems.yml", "base-chance: 0.01", "base-chance: 1");
        start(true, true);
        player("alice", "guerrier");
        run("alice /metier", "click alice 11", "setblock 0 64 1 DIAMOND_ORE", "break alice", "tick 12");
        String out = run("use alice STONECUTTER", "show alice");
        assertFalse(out.contains("brut") || out.contains("Joaillier"), out);
    }

    @Test
    void socketIsRefusedForEachReason() throws Exception {
        player("alice", "guerrier");
        // The console gives a saphir, an emeraude and a raw amethyste to test each refusal against
        // a forged RARE piece.
        run("close alice", "op alice", "alice /classe forger RARE", "console /classe gemme alice saphir 2",
                "console /classe gemme alice emeraude", "console /classe gemme alice amethyste 1 brute");
        assertTrue(run("click alice 3", "click alice 0").contains("Cette gemme ne se sertit pas sur ce type d'objet."));
        assertTrue(run("click alice 1").contains("Seules les pièces de forge peuvent recevoir une gemme."));
        assertTrue(run("click alice 3", "click alice 4", "click alice 0").contains("Cette gemme est brute"));
        String out = run("click alice 4", "click alice 2", "click alice 0", "click alice 0");
        assertTrue(out.contains("Gemme sertie.") && out.contains("Aucun emplacement de gemme libre sur cet objet."), out);
        // Renaming the saphir entry and reloading leaves the held gem with an id the content no
        // longer knows.
        edit("gems.yml", "  saphir:", "  rubis:");
        assertTrue(run("console /classe reload", "click alice 0").contains("[alice] [CykClasses] Gemme inconnue."));
    }
}
