/*
 * Drives a test server through ServerTest: run() takes lines naming a sender and a command and
 * returns the output, whose lines carry the receiver in brackets, as the assertions read them.
 * After each step, profile() gives the stored state to check. The tests cover a player's own reset
 * and its cooldown, the console commands definir, niveau, xp and points, and refusals that leave
 * the profile unchanged.
 */
package fr.ixnovan.cykclasses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.ixnovan.cykclasses.data.PlayerProfile;

import java.util.List;

import org.junit.jupiter.api.Test;

class AdminTest extends ServerTest {

    @Test
    void resetClearsClassThenCooldownRefusesButNotTheAdmin() {
        player("alice", "guerrier");
        run("console /classe niveau alice 5");
        // The first reset succeeds and brings the level back from 5 to 1.
        String out = run("alice /classe reset");
        assertTrue(out.contains("[alice] [CykClasses] Ta classe a été réinitialisée."), out);
        assertFalse(profile("alice").hasClass());
        assertEquals(1, profile("alice").getLevel());
        run("console /classe definir alice mage");
        // A second reset right after is refused by the 60-minute cooldown, so the class set by the
        // console stays.
        out = run("alice /classe reset");
        assertTrue(out.contains("Tu pourras recommencer dans 60 min."), out);
        assertEquals("mage", profile("alice").getClassId());
        // The console resets despite that cooldown, and both the player and the console get a
        // message.
        out = run("console /classe reset alice");
        assertTrue(out.contains("Ta classe a été réinitialisée.") && out.contains("[console] [CykClasses] C'est fait."), out);
        assertFalse(profile("alice").hasClass());
    }

    @Test
    void adminSetsClassLevelXpAndPoints() {
        run("join alice");
        // The profile checks below show that naming berserker also sets guerrier as the main
        // class.
        String out = run("console /classe definir alice berserker", "console /classe niveau alice 5",
                "console /classe xp alice 50", "console /classe points alice competence 2",
                "console /classe points alice attribut 3");
        assertTrue(out.contains("Tu deviens Berserker !") && out.contains("+50 XP · Berserker Niv. 5"), out);
        PlayerProfile p = profile("alice");
        assertEquals(List.of("guerrier", "berserker", 5, 50.0, 2, 3), List.of(p.getClassId(), p.getSubclassId(),
                p.getLevel(), p.getXp(), p.getBonusSkillPoints(), p.getBonusAttributePoints()));
    }

    @Test
    void badAdminCommandsAreRefusedAndChangeNothing() {
        run("join bob");
        player("alice", "guerrier");
        // One refusal each: alice lacks the admin permission, bob has no class, carol is not
        // online, sorcier and magie are unknown identifiers, and "neuf" and a missing level are
        // both bad usage.
        String out = run("alice /classe niveau alice 9", "bob /classe reset", "console /classe niveau carol 9",
                "console /classe definir alice sorcier", "console /classe points alice magie 2",
                "console /classe niveau alice neuf", "console /classe niveau alice");
        for (String line : List.of("[alice] [CykClasses] Tu n'as pas la permission.",
                "[bob] [CykClasses] Tu n'as pas encore de classe.", "Joueur introuvable : carol.",
                "Identifiant inconnu : sorcier.", "Identifiant inconnu : magie.")) {
            assertTrue(out.contains(line), line + "\n" + out);
        }
        // Splitting on the usage text gives three parts, so it appears exactly twice, once for
        // "neuf" and once for the missing level.
        assertEquals(3, out.split("Usage : /classe niveau <joueur> <niveau>").length, out);
        assertFalse(out.contains("C'est fait."), out);
        // After all the refused commands, alice still has guerrier, level 1 and no bonus skill
        // points.
        assertEquals(List.of("guerrier", 1, 0), List.of(profile("alice").getClassId(), profile("alice").getLevel(),
                profile("alice").getBonusSkillPoints()));
    }
}
