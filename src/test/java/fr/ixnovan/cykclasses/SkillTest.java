/*
 * Tests casting skills from the class menu, the command and the hotbar cast mode. It also covers
 * cancelling a cast through SkillCastEvent and the checks that refuse a cast. Each cast is checked
 * through the damage line, the profile's mana and cooldown, and the hotbar that "show alice"
 * prints. The cast effect only shows after "tick 5" runs server ticks.
 */
package fr.ixnovan.cykclasses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.ixnovan.cykclasses.api.event.SkillCastEvent;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.Test;

class SkillTest extends ServerTest {

    @Test
    void castFromSkillsGuiHitsTargetSpendsManaThenCommandIsRefusedByCooldown() {
        player("alice", "guerrier");
        run("spawn zombie", "alice /classe", "click alice 21");
        // The damage only appears after the ticks, and the cast leaves 45 mana.
        String out = run("click alice 10", "tick 5");
        assertTrue(out.contains("zombie #2 hurt 6.9 (ENTITY_ATTACK by alice)"), out);
        assertEquals(45, profile("alice").getMana());
        // The repeat through the command is stopped by the cooldown shown in the action bar, and
        // no mana is taken.
        out = run("alice /competence charge");
        assertTrue(out.contains("(action bar) Charge : encore "), out);
        assertEquals(45, profile("alice").getMana());
    }

    @Test
    void cancelledSkillCastEventStopsTheCast() {
        player("alice", "guerrier");
        // The listener is registered under the plugin and cancels every SkillCastEvent from here
        // on.
        Bukkit.getPluginManager().registerEvents(new Listener() {
            @EventHandler
            void cancel(SkillCastEvent e) { e.setCancelled(true); }
        }, plugin());
        String out = run("spawn zombie", "alice /competence charge", "tick 5");
        assertFalse(out.contains("hurt"), out);
        // Mana stays at 60 and no cooldown end is set, so cancelling happens before any cost is
        // paid.
        assertEquals(60, profile("alice").getMana());
        assertEquals(0, profile("alice").getCooldownEnd("charge"));
    }

    @Test
    void castRefusals() {
        run("join bob", "close bob");
        // Both the cast and the cast-mode form need a class.
        assertTrue(run("bob /competence charge").contains("Tu n'as pas encore de classe."));
        assertTrue(run("bob /competence").contains("Tu n'as pas encore de classe."));
        player("alice", "guerrier");
        assertTrue(run("alice /competence inconnu").contains("Compétence inconnue : inconnu."));
        assertTrue(run("alice /competence cri_de_guerre").contains("Cri de guerre se débloque au niveau 5."));
        // 10 mana is below the cost of 15 that the refusal names.
        profile("alice").setMana(10);
        assertTrue(run("alice /competence charge").contains("Pas assez de mana pour Charge (15)."));
        // Switching to berserker at level 15 unlocks rage_sanguinaire, so only the health check
        // can refuse it.
        run("console /classe definir alice berserker", "console /classe niveau alice 15");
        online("alice").setHealth(4);
        assertTrue(run("alice /competence rage_sanguinaire").contains("Pas assez de vie pour Rage sanguinaire."));
        // The refusal takes no health.
        assertEquals(4, online("alice").getHealth());
    }

    @Test
    void castModeCastsByHotbarSlotAndGivesTheBarBack() {
        player("alice", "guerrier");
        // Cast mode puts skill icons on the hotbar while slot 8 keeps the sword.
        String out = run("spawn zombie", "alice /competence", "show alice");
        assertTrue(out.contains("(slot 0) IRON_BOOTS \"1. Charge\""), out);
        assertTrue(out.contains("(slot 8) IRON_SWORD"), out);
        // Holding a hotbar slot in cast mode casts that skill, with the same damage and mana as
        // the menu cast.
        out = run("hold alice 1", "tick 5");
        assertTrue(out.contains("zombie #2 hurt 6.9"), out);
        assertEquals(45, profile("alice").getMana());
        // A second /competence ends cast mode and puts the original items back in their slots.
        out = run("alice /competence", "show alice");
        assertTrue(out.contains("Mode incantation terminé."), out);
        assertTrue(out.contains("(slot 0) IRON_SWORD") && out.contains("(slot 1) BREAD x8"), out);
    }

    @Test
    void deathInCastModeDropsTheBarButNoIcon() {
        player("alice", "guerrier");
        // Dying in cast mode drops the stored items and none of the skill icons.
        String out = run("alice /competence", "hurt alice 100");
        assertTrue(out.contains("alice died, drops IRON_SWORD") && out.contains("BREAD x8"), out);
        assertFalse(out.contains("IRON_BOOTS"), out);
    }

    @Test
    void idleCastModeTimesOut() throws Exception {
        // The timeout is cut to 1 s and the server restarted to apply it.
        edit("config.yml", "timeout-seconds: 15", "timeout-seconds: 1");
        start(true, true);
        player("alice", "guerrier");
        run("alice /competence");
        // Waiting 2 s, past the timeout, ends cast mode on its own.
        String out = run("wait 2", "show alice");
        assertTrue(out.contains("Mode incantation terminé."), out);
        assertTrue(out.contains("(slot 0) IRON_SWORD"), out);
    }
}
