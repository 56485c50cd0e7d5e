/*
 * Tests progression through the skill-tree, attribute and class menus, driven by menu slot clicks
 * (plain or shift) and by admin console commands. "show alice" prints the player's items and
 * attribute values, which is how effects are checked next to the profile's stored ranks and
 * points. Daily resets are checked twice in a row, so the second attempt hits the 24 h limit.
 */
package fr.ixnovan.cykclasses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class ProgressionTest extends ServerTest {

    /**
     * Captures the entity number that the spawn line prints, used as the target of the attack
     * lines.
     */
    private static final Pattern SPAWNED = Pattern.compile("Spawned zombie #(\\d+)");

    @Test
    void treePointInvestedThenResetOnceADay() {
        player("alice", "guerrier");
        // One point in the node is enough for both the rank in the item name and the player's
        // ARMOR value to change.
        String out = run("alice /arbre", "click alice 11", "show alice");
        assertTrue(out.contains("\"Peau de fer [1/3]\"") && out.contains("ARMOR 2.5,"), out);
        assertEquals(1, profile("alice").getNodeRank("guerrier:peau_de_fer"));
        // A shift-click on this slot resets the tree and returns the point; a second one the same
        // day is refused.
        out = run("click alice 47 shift");
        assertTrue(out.contains("Tes points de compétence t'ont été rendus.") && out.contains("\"Peau de fer [0/3]\""), out);
        assertTrue(run("click alice 47 shift").contains("Tu pourras recommencer dans 24 h."));
        // The console reset still works right after the daily limit was hit.
        out = run("alice /arbre", "click alice 11", "console /arbre reset alice");
        assertTrue(out.contains("Tes points de compétence t'ont été rendus.") && out.contains("C'est fait."), out);
        assertEquals(0, profile("alice").getNodeRank("guerrier:peau_de_fer"));
    }

    @Test
    void treeRefusesLockedNodesAndMissingPoints() {
        player("alice", "guerrier");
        // The second click finds no point left, and the third one asks for level 20.
        String out = run("alice /arbre", "click alice 11", "click alice 11", "click alice 33");
        assertTrue(out.contains("] Pas assez de points de compétence.") && out.contains("] Niveau 20 requis."), out);
        // At level 20 the checks go in turn: a node locked to the Paladin subclass, a fourth rank
        // past the maximum, and a node that needs Vigueur first.
        out = run("console /classe niveau alice 20", "alice /arbre", "click alice 33",
                "click alice 11", "click alice 11", "click alice 11", "click alice 53", "click alice 31");
        assertTrue(out.contains("] Réservé à la sous-classe Paladin.") && out.contains("] Rang maximal déjà atteint.")
                && out.contains("] Il faut d'abord Vigueur."), out);
        assertEquals(3, profile("alice").getNodeRank("guerrier:peau_de_fer"));
    }

    @Test
    void attributePointsAddedThenResetOnceADay() {
        player("alice", "guerrier");
        // A single shift-click puts several points into Vitalité at once, here up to 3 of 50, and
        // the max health changes with it.
        String out = run("alice /stats", "click alice 13 shift", "show alice");
        assertTrue(out.contains("\"Vitalité [3/50]\"") && out.contains("MAX_HEALTH 29.5,"), out);
        assertTrue(run("click alice 13").contains("Pas assez de points d'attribut."));
        out = run("click alice 29 shift", "click alice 29 shift");
        assertTrue(out.contains("Tes points d'attribut t'ont été rendus.") && out.contains("Tu pourras recommencer dans 24 h."), out);
        assertEquals(0, profile("alice").getAttribute("vitalite"));
        // 60 attribute points are more than the Force cap of 50 can use.
        run("console /classe points alice attribut 60", "alice /stats");
        // out is overwritten on each pass, so only the last shift-click and the plain click after
        // it are checked.
        for (int i = 0; i < 10; i++) out = run("click alice 10 shift");
        out += run("click alice 10");
        assertTrue(out.contains("\"Force [50/50]\"") && out.contains("Cet attribut est au maximum."), out);
    }

    @Test
    void subclassRequirementsShownCheckedThenChosen() {
        player("alice", "guerrier");
        // Level 15 meets the level condition, but the 50-zombie condition is still at 0, so
        // choosing Paladin is refused.
        String out = run("console /classe niveau alice 15", "alice /classe", "click alice 20", "click alice 15");
        assertTrue(out.contains("✔ Atteindre le niveau 15") && out.contains("✘ Tuer 50 zombies (0/50)"), out);
        assertTrue(out.contains("Conditions non remplies pour Paladin."), out);
        assertNull(profile("alice").getSubclassId());
        for (int i = 0; i < 50; i++) {
            Matcher m = SPAWNED.matcher(run("spawn zombie"));
            assertTrue(m.find());
            out = "";
            // Each zombie is hit up to 10 times until its death shows; out is reset per zombie, so
            // after the loop it holds the last kill, the one that unlocks the subclass.
            for (int hit = 0; hit < 10 && !out.contains(" died"); hit++) out += run("attack alice " + m.group(1));
        }
        assertTrue(out.contains("Nouvelle sous-classe disponible : Paladin !"), out);
        // The first menu run picks Paladin; the second tries a different choice and is refused
        // because a subclass is already set.
        out = run("alice /classe", "click alice 20", "click alice 15", "alice /classe", "click alice 20", "click alice 11");
        assertTrue(out.contains("Tu deviens Paladin !") && out.contains("Tu as déjà une sous-classe."), out);
        assertEquals("paladin", profile("alice").getSubclassId());
    }
}
