/*
 * Character creation tests walk a joining player through the menus in order: class, race, traits,
 * weaknesses, then job. Each step is taken by clicking an inventory slot, and the tests check the
 * printed menus, the messages and the profile. A step must be confirmed before the next menu
 * opens, and a step closed without confirmation comes back. Trait and weakness rerolls are
 * limited, and each roll is checked against its rules. Admin weakness commands and refusals of bad
 * input are tested last.
 */
package fr.ixnovan.cykclasses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.ixnovan.cykclasses.content.Trait;
import fr.ixnovan.cykclasses.data.PlayerProfile;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

class CreationTest extends ServerTest {

    /** alice joins and clicks through the creation steps (class, race, traits...), one slot each. */
    private String create(int... slots) {
        // The 42 ticks let the class menu open before the first click, and the 2 ticks after each
        // click let the next step's menu appear.
        StringBuilder out = new StringBuilder(run("join alice", "tick 42"));
        for (int slot : slots) out.append(run("click alice " + slot, "tick 2"));
        return out.toString();
    }

    @Test
    void classChoiceGivesKitAndGoesOnToRace() {
        run("join alice");
        String menu = run("alice /classe");
        // Slot 9 of the class menu holds the Guerrier.
        assertTrue(menu.contains("(inventory) Choix de la classe") && menu.contains("9: IRON_SWORD \"Guerrier\""), menu);
        String out = run("click alice 9", "tick 2", "show alice");
        assertTrue(out.contains("Tu es désormais Guerrier !"), out);
        assertTrue(out.contains("Tu as reçu ton équipement de départ."), out);
        // The kit fills the hotbar, the chest armour slot 38 and the off hand slot 40.
        assertTrue(out.contains("(slot 0) IRON_SWORD \"Épée de recrue\"") && out.contains("(slot 38 chestplate) IRON_CHESTPLATE")
                && out.contains("(slot 40 off hand) SHIELD") && out.contains("BREAD x8"), out);
        assertTrue(out.contains("(inventory) Choix de la race"), out);
        assertEquals("guerrier", profile("alice").getClassId());
    }

    @Test
    void classMenuComesBackWhenClosedAndKitIsGivenOnce() {
        create();
        // Closing the class menu without a choice brings it back two ticks later.
        assertTrue(run("close alice", "tick 2").contains("(inventory) Choix de la classe"));
        assertTrue(run("click alice 9").contains("Tu as reçu ton équipement de départ."));
        // Setting the same class again by admin command repeats the class message but gives no
        // second kit, so there is no BREAD x16.
        String again = run("console /classe definir alice guerrier", "show alice");
        assertTrue(again.contains("Tu es désormais Guerrier !"), again);
        assertFalse(again.contains("équipement de départ") || again.contains("BREAD x16"), again);
    }

    @Test
    void raceChoiceAppliesItsStats() {
        assertTrue(create(9).contains("(inventory) Choix de la race"));
        // Before a race is picked, maximum health reads 28; the Elfe in slot 11 brings it to 26
        // and warns of its drawback.
        assertTrue(run("show alice").contains("MAX_HEALTH 28,"));
        String out = run("click alice 11", "show alice");
        assertTrue(out.contains("Tu es désormais Elfe !") && out.contains("Attention : Trop frêle pour la mêlée"), out);
        assertTrue(out.contains("MAX_HEALTH 26,"), out);
        assertEquals("elfe", profile("alice").getRaceId());
    }

    @Test
    void traitsRerolledWithinTheRulesThenKept() {
        assertTrue(create(9, 10).contains("(inventory) Tes traits"));
        // Four clicks on the reroll button: the first three report 2, 1 and 0 rerolls left, and
        // the fourth is refused.
        for (int left = 2; left >= -1; left--) {
            String out = run("click alice 21");
            assertTrue(out.contains(left < 0 ? "Plus aucune relance de traits." : "Relances restantes : " + left + "."), out);
            List<Trait.Kind> kinds = profile("alice").getTraits().stream().map(id -> plugin().content().trait(id).kind()).toList();
            // Every roll must keep at most one negative trait and at least one positive one.
            assertTrue(Collections.frequency(kinds, Trait.Kind.NEGATIVE) <= 1 && kinds.contains(Trait.Kind.POSITIVE), kinds.toString());
        }
        // Closed before it is confirmed, the step comes back instead of moving on.
        assertTrue(run("close alice", "tick 3").contains("(inventory) Tes traits"));
        // Slot 23 confirms the traits and opens the weaknesses step.
        assertTrue(run("click alice 23", "tick 2").contains("(inventory) Tes faiblesses"));
        assertTrue(profile("alice").isTraitsConfirmed());
    }

    @Test
    void weaknessesRolledBesideImposedOnesThenKept() {
        // Slots 9, 12 and 23 pick the Guerrier, the race in slot 12 and confirm the traits; that
        // race shows Hydrophobie marked as imposed in the menu.
        String out = create(9, 12, 23);
        assertTrue(out.lines().anyMatch(l -> l.contains("\"Hydrophobie\"") && l.endsWith("| Imposée")), out);
        for (String expected : List.of("Relances restantes : 0.", "Plus aucune relance de faiblesses.")) {
            List<String> rolled = profile("alice").getWeaknesses();
            // Rolled weaknesses number one or two and never include the imposed one; slot 39
            // rerolls once, then refuses.
            assertTrue(!rolled.isEmpty() && rolled.size() <= 2 && !rolled.contains("hydrophobie"), rolled.toString());
            assertTrue(run("click alice 39").contains(expected));
        }
        // Slot 41 keeps the weaknesses and opens the job menu.
        assertTrue(run("click alice 41", "tick 2").contains("(inventory) Choix du métier"));
        assertTrue(profile("alice").isWeaknessesConfirmed());
    }

    @Test
    void adminAddsRemovesAndResetsWeaknesses() {
        player("alice", "guerrier");
        String out = run("console /faiblesses ajouter alice appetit", "console /faiblesses ajouter alice fragilite",
                "console /faiblesses retirer alice fragilite", "show alice");
        // After two weaknesses are added and one removed, only appetit remains and maximum health
        // reads 29.
        assertTrue(out.contains("C'est fait.") && out.contains("MAX_HEALTH 29,"), out);
        PlayerProfile p = profile("alice");
        assertEquals(List.of("appetit"), p.getWeaknesses());
        assertTrue(p.isWeaknessesRolled());
        run("console /faiblesses reset alice");
        assertTrue(p.getWeaknesses().isEmpty() && !p.isWeaknessesRolled());
    }

    @Test
    void refusals() {
        player("alice", "guerrier");
        // alice already has a race, so the second choice is refused and the race stays humain.
        String out = run("alice /race", "click alice 10", "alice /race", "click alice 11");
        assertTrue(out.contains("Tu as déjà une race."), out);
        assertEquals("humain", profile("alice").getRaceId());
        // Three refusals in one run: an unknown weakness id, an unknown player, and a player
        // without permission.
        out = run("console /faiblesses ajouter alice inconnue", "console /faiblesses reset bob", "alice /faiblesses reset alice");
        assertTrue(out.contains("Identifiant inconnu : inconnue.") && out.contains("Joueur introuvable : bob.")
                && out.contains("Tu n'as pas la permission."), out);
    }
}
