/*
 * Job tests choose a job through the job menu and check the XP earned from smelting, crafting and
 * breaking blocks. They also cover crafts locked behind job levels, specialisations and the wait
 * before changing jobs. worker makes a guerrier and picks the job in the given slot. Large smelts
 * feed most of the XP.
 */
package fr.ixnovan.cykclasses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.Test;

class JobTest extends ServerTest {

    /** A Guerrier who chose the job in the given slot of the job menu (10 Mineur, 11 Forgeron). */
    private String worker(String name, int slot) {
        player(name, "guerrier");
        return run(name + " /metier", "click " + name + " " + slot);
    }

    @Test
    void jobChosenEarnsXpAndLevelsUp() {
        String out = worker("alice", 11);
        assertTrue(out.contains("(inventory) Choix du métier") && out.contains("Tu es désormais Forgeron !"), out);
        // 50 ingots give 50 XP, enough for level 2.
        out = run("smelt alice IRON_INGOT 50");
        assertTrue(out.contains("+50 XP Forgeron") && out.contains("Forgeron : niveau 2 !"), out);
        assertEquals(2, profile("alice").getJobLevel("forgeron"));
    }

    @Test
    void restrictedCraftRefusedUntilTheJobLevel() {
        player("bob", "mage");
        String out = run("craft bob DIAMOND_SWORD");
        // A player with no job is refused the diamond craft.
        assertTrue(out.contains("Réservé aux métiers : Forgeron (niv. 10).") && out.contains("bob could not craft"), out);
        worker("alice", 11);
        out = run("craft alice DIAMOND_SWORD");
        assertTrue(out.contains("Niveau de métier 10 requis (tu es niveau 1).") && out.contains("alice could not craft"), out);
        // 5600 ingots reach level 10, which unlocks diamond crafting.
        out = run("smelt alice IRON_INGOT 5600", "craft alice DIAMOND_SWORD");
        assertTrue(out.contains("Forgeron : niveau 10 !") && out.contains("Débloqué : Fabriquer : équipement en diamant"), out);
        assertTrue(out.contains("alice crafted DIAMOND_SWORD"), out);
    }

    @Test
    void specialisationOpensAtItsLevelAndStaysChosen() throws IOException {
        worker("alice", 11);
        // Slot 24 opens the specialisation menu; at level 1, slot 11 is refused for needing level
        // 20.
        String out = run("alice /metier", "click alice 24", "click alice 11");
        assertTrue(out.contains("(inventory) Spécialisation") && out.contains("Niveau de métier 20 requis (tu es niveau 1)."), out);
        // 34000 ingots reach level 20 and announce a specialisation.
        assertTrue(run("smelt alice IRON_INGOT 34000").contains("Une spécialisation est disponible : /metier."));
        out = run("alice /metier", "click alice 24", "click alice 11", "click alice 15");
        // Slot 15 picks Armurier, and a second pick is then refused.
        assertTrue(out.contains("Spécialisation choisie : Armurier !") && out.contains("Tu as déjà une spécialisation pour ce métier."), out);
        assertEquals("armurier", profile("alice").getJobSpec("forgeron"));
        double xp = profile("alice").getJobXp("forgeron");
        run("craft alice IRON_CHESTPLATE");
        // The Armurier's chestplate craft gives 12 job XP.
        assertEquals(12, profile("alice").getJobXp("forgeron") - xp, 1e-9);
        // Armurier's +5 rarity levels reach Légendaire (job level 25), here all but certain.
        edit("forge.yml", "weight: 2\n", "weight: 1000000000\n");
        // The reload picks up the edited weight before the helmet is crafted.
        assertTrue(run("console /classe reload", "craft alice IRON_HELMET").contains("| Légendaire |"));
    }

    @Test
    void jobChangeWaitsAndPlacedBlocksGiveNoXpButPlantedCropsDo() throws IOException {
        worker("alice", 11);
        String out = run("alice /metier", "click alice 10");
        // Changing job right after choosing one is refused with a 24 h wait.
        assertTrue(out.contains("Tu pourras changer de métier dans 24 h."), out);
        assertEquals("forgeron", profile("alice").getJobId());
        worker("bob", 10);
        String placed = run("place bob IRON_ORE", "break bob");
        // An ore bob placed himself gives no Mineur XP, while one set by command gives 5.
        assertTrue(placed.contains("bob broke IRON_ORE") && !placed.contains("XP Mineur"), placed);
        assertTrue(run("setblock 0 64 1 IRON_ORE", "break bob").contains("+5 XP Mineur"));
        edit("jobs.yml", "targets: [STONE, DEEPSLATE]", "targets: [STONE, DEEPSLATE, WHEAT]");
        // With WHEAT added to the targets and reloaded, the wheat bob planted gives 0.5 when
        // broken, bringing his 5 to 5.5.
        run("console /classe reload", "place bob WHEAT", "break bob WHEAT 7");
        assertEquals(5.5, profile("bob").getJobXp("mineur"), 1e-9);
    }
}
