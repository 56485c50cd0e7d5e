/*
 * Public API tests cover placeholders built from a profile, another plug-in's listener on class
 * events, and XP and mana set through CykClassesAPI. The listener records each class change as
 * old>new, with null for none, and cancels it. It records level-ups as name old>new. Only the
 * tests that need it register it.
 */
package fr.ixnovan.cykclasses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.ixnovan.cykclasses.api.CykClassesAPI;
import fr.ixnovan.cykclasses.api.event.PlayerClassChangeEvent;
import fr.ixnovan.cykclasses.api.event.PlayerClassLevelUpEvent;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.Test;

class IntegrationApiTest extends ServerTest {

    /** Another plug-in's listener: notes the events and cancels class changes. */
    final List<String> seen = new ArrayList<>();
    final Listener listener = new Listener() {
        @EventHandler
        public void onChange(PlayerClassChangeEvent e) {
            // Every change is cancelled, so the test sees which ones the plugin still applies.
            seen.add((e.getOldClass() == null ? null : e.getOldClass().id) + ">"
                    + (e.getNewClass() == null ? null : e.getNewClass().id));
            e.setCancelled(true);
        }

        @EventHandler
        public void onLevelUp(PlayerClassLevelUpEvent e) {
            seen.add(e.getPlayer().getName() + " " + e.getOldLevel() + ">" + e.getNewLevel());
        }
    };

    @Test
    void placeholdersShowTheProfile() {
        player("alice", "guerrier");
        run("click alice 10", "join bob", "console /classe definir alice berserker", "console /classe niveau alice 4",
                "console /classe xp alice 100");
        String out = run("papi alice %cykclasses_class%|%cykclasses_display%|%cykclasses_level%|%cykclasses_xp%/"
                + "%cykclasses_xp_required%=%cykclasses_xp_percent%|%cykclasses_race%|%cykclasses_party_chat%|%cykclasses_nope%",
                "papi bob %cykclasses_class%|%cykclasses_display%|%cykclasses_class_id%|");
        // Level 4 with 100 of 800 XP gives 12 percent; an unknown placeholder is left as written.
        assertTrue(out.contains("[console] Guerrier|Berserker|4|100/800=12|Humain|global|%cykclasses_nope%"), out);
        // bob has no class, so both names read Aucune and the id is empty.
        assertTrue(out.contains("[console] Aucune|Aucune||"), out);
    }

    @Test
    void listenerCancelsClassChoiceButNotTheAdmin() {
        Bukkit.getPluginManager().registerEvents(listener, plugin());
        // The player's menu choice is cancelled by the listener, so no class is set.
        String out = run("join alice", "tick 42", "click alice 9");
        assertFalse(out.contains("Tu es désormais"), out);
        assertFalse(profile("alice").hasClass());
        run("console /classe definir alice guerrier", "alice /classe reset");
        assertEquals("guerrier", CykClassesAPI.getClass(online("alice")).id);
        // Three events: the cancelled click, the admin set that still applies, and the reset,
        // whose cancel keeps alice a guerrier.
        assertEquals(List.of("null>guerrier", "null>guerrier", "guerrier>null"), seen);
    }

    @Test
    void apiXpLevelsUpAndFiresTheEvent() {
        player("alice", "guerrier");
        Bukkit.getPluginManager().registerEvents(listener, plugin());
        CykClassesAPI.addXp(online("alice"), 300);
        // Asking for 1000 mana ends at the stats' maximum, as asserted below.
        CykClassesAPI.setMana(online("alice"), 1000);
        String out = run("tick");
        // The level-up shows once a tick has run; the 300 XP is expected to give a single level, 1
        // to 2.
        assertTrue(out.contains("[alice] [CykClasses] Tu passes au niveau 2 !"), out);
        assertEquals(List.of("alice 1>2"), seen);
        assertEquals(2, CykClassesAPI.getLevel(online("alice")));
        assertEquals(plugin().stats().maxMana(profile("alice")), CykClassesAPI.getMana(online("alice")));
    }
}
