/*
 * Hook tests check the MythicMobs and UniItem links. They cover mob XP and boss-bar names for
 * MythicMobs mobs, kit items given by their keys, and skills cast through MythicMobs, each with
 * and without MythicMobs present. KITS is written to kits.yml before a restart, so the guerrier
 * kit mixes custom keys, an unknown key and a plain item. kill spends three attacks on one target.
 */
package fr.ixnovan.cykclasses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** MythicMobs (job 28) and UniItem (job 29). */
class HookTest extends ServerTest {

    /** The guerrier's kit: a MythicMobs item renamed (known by its key alone), the same by its UniItem key, an unknown one. */
    private static final String KITS = """
            kits:
              guerrier:
                items:
                  - item: mythic:baton_foudre
                    name: "Relique"
                  - item: mm:baton_foudre
                  - item: mythic:inconnu
                  - item: BREAD
            """;

    private String kill(String target) {
        return run("attack alice " + target, "attack alice " + target, "attack alice " + target);
    }

    @Test
    void mythicMobGivesXpByNameAndLevelAndShowsItsNameInTheHud() {
        player("alice", "guerrier");
        String boss = run("close alice", "spawn zombie mythic RoiSquelette 3").replaceAll("(?s).*#(\\d+).*", "$1");
        String out = run("attack alice " + boss, "tick 5");
        // One 6.9 hit on 20 health leaves 13.1, shown at 66% with the mob's name and level.
        assertTrue(out.contains("[alice] (boss bar 66%) Roi squelette [3] 13.1/20"), out);
        // 150 from mythicmobs.mob-xp, +2 per level past the first.
        assertTrue(kill(boss).contains("+154 XP"));
        // Without an entry: the vanilla type's XP (zombie: 10), +2 per level.
        String other = run("spawn zombie mythic Autre 2").replaceAll("(?s).*#(\\d+).*", "$1");
        // Read before the kill, so only the 12 from this mob is checked.
        double xp = profile("alice").getXp();
        kill(other);
        assertEquals(xp + 12, profile("alice").getXp(), 1e-9);
        // Kills are counted under the lowercased name with a mythic: prefix.
        assertEquals(1, profile("alice").getKills("mythic:roisquelette"));
    }

    @Test
    void customItemKeysResolveThroughMythicMobsAndUniItem() throws Exception {
        // The kit file is replaced and the server restarted, so the guerrier kit is read from
        // KITS.
        Files.writeString(dataFile("kits.yml").toPath(), KITS);
        start(true, true);
        String out = player("alice", "guerrier") + run("show alice");
        // The renamed mythic item keeps the given name, while the mm: key yields the same stick
        // under its own name.
        assertTrue(out.contains("(slot 0) STICK \"Relique\"") && out.contains("(slot 1) STICK \"Bâton de foudre\""), out);
        assertTrue(out.contains("WARNING Kit guerrier : objet introuvable « mythic:inconnu »"), out);
        // The items.yml rule on mythic:baton_* knows the renamed stick by its key.
        assertTrue(run("use alice").contains("[alice] [CykClasses] Objet réservé : Mage."));
    }

    @Test
    void withoutMythicMobsCustomItemsAreLeftOutOfTheKit() throws Exception {
        Files.writeString(dataFile("kits.yml").toPath(), KITS);
        // Started with false as the first argument, the test runs without MythicMobs: both custom
        // keys are reported missing and BREAD moves up to slot 0.
        start(false, true);
        String out = player("alice", "guerrier") + run("show alice");
        assertTrue(out.contains("objet introuvable « mythic:baton_foudre »")
                && out.contains("objet introuvable « mm:baton_foudre »") && out.contains("(slot 0) BREAD"), out);
    }

    @Test
    void mythicSkillIsCastThroughMythicMobs() {
        player("alice", "druide");
        run("console /classe niveau alice 30");
        // Mana is read before the cast; going through MythicMobs costs 50.
        double mana = profile("alice").getMana();
        String out = run("alice /competence appel_sylvestre");
        assertTrue(out.contains("[MythicMobs] INFO Skill AppelSylvestre cast by alice (power 1.0)"), out);
        assertEquals(mana - 50, profile("alice").getMana(), 1e-9);
    }

    @Test
    void mythicSkillTellsThePlayerWhenMythicMobsIsAbsent() {
        start(false, true);
        player("alice", "druide");
        run("console /classe niveau alice 30");
        double mana = profile("alice").getMana();
        assertTrue(run("alice /competence appel_sylvestre").contains("[alice] Cette compétence nécessite MythicMobs."));
        // Without MythicMobs the cast is refused and no mana is spent.
        assertEquals(mana, profile("alice").getMana(), 1e-9);
    }
}
