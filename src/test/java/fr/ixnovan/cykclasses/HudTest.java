/*
 * HUD tests read what a player sees after ticks pass: the action bar with health, mana and level,
 * and mana regeneration in combat and in the dark. They also cover weaknesses applied over time as
 * effects or removed armour, damage numbers, the target's boss bar, the XP bar and the party
 * sidebar.
 */
package fr.ixnovan.cykclasses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class HudTest extends ServerTest {

    @Test
    void manaRegeneratesOnTheActionBar() {
        player("alice", "mage");
        run("alice /competence trait_arcanique");
        String out = run("tick 40");
        // After the cast and 40 ticks, mana reads 144 of 150.
        assertTrue(out.contains("[alice] (action bar) ❤ 18/18  Mana 144/150  Niv. 1 (0%)"), out);
    }

    @Test
    void regenHalvedInCombatAndBlockedInTheDark() {
        player("alice", "mage");
        // Attacked by zombie #2, alice is in combat, so the same cast and 40 ticks leave 142
        // instead of 144.
        run("alice /competence trait_arcanique", "spawn zombie", "attack 2 alice", "tick 40");
        assertEquals(142, profile("alice").getMana());
        // As a clerc casting soin at night, mana stays at 110 through 40 ticks.
        run("console /classe definir alice clerc", "alice /competence soin", "time night", "tick 40");
        assertEquals(110, profile("alice").getMana());
    }

    @Test
    void flawsOverTime() {
        player("alice", "mage");
        // The click, the added hydrophobie, the worn chestplate and the water set up the flaws
        // checked after 40 ticks.
        run("click alice 12", "console /faiblesses ajouter alice hydrophobie", "wear alice IRON_CHESTPLATE",
                "setblock 0 64 0 WATER");
        String out = run("tick 40", "show alice");
        assertTrue(out.contains("Tu ne peux pas porter cet objet (iron chestplate) : il a été retiré."), out);
        assertFalse(out.contains("(slot 38 chestplate) IRON_CHESTPLATE"), out);
        assertTrue(out.contains("haste 1") && out.contains("slowness 1") && out.contains("weakness 1"), out);
    }

    @Test
    void sunlightWeaknessOnlyUnderTheDaySky() {
        player("alice", "guerrier");
        run("console /faiblesses ajouter alice photosensibilite");
        String out = run("tick 40", "show alice");
        assertTrue(out.contains("(effects) weakness 1"), out);
        // At night, after 80 ticks, the weakness effect is gone.
        assertTrue(run("time night", "tick 80", "show alice").contains("(effects) none"));
    }

    @Test
    void damageNumberTargetBarXpBarAndPartyBoard() {
        player("alice", "guerrier");
        run("spawn zombie");
        player("bob", "mage");
        String out = run("alice /groupe creer", "click alice 15", "alice /groupe inviter bob", "bob /groupe accepter alice");
        // bob's sidebar lists the leader with a star, alice's bar, then bob.
        assertTrue(out.contains("[bob]   ★ alice Niv. 1\n[bob]   ▌▌▌▌▌▌ 20/28 60\n[bob]   bob Niv. 1"), out);
        out = run("attack alice 2", "tick 2");
        assertTrue(out.contains("\n[alice] (floating text over zombie #2) -6.9\n"), out);
        assertTrue(out.contains("[alice] (boss bar 66%) Zombie 13.1/20"), out);
        out = run("attack alice 2", "attack alice 2");
        // +5.5 XP shows as 5% of the level, where +20 shows as 20% below.
        assertTrue(out.contains("[alice] (boss bar 6%) +5.5 XP · Guerrier Niv. 1 (5%)"), out);
        // Stopping the server removes bob's sidebar.
        assertTrue(server.stop().contains("[bob] (sidebar removed)"));
    }

    @Test
    void xpGainsAddUpAndEnvironmentDamageShowsNoNumber() {
        player("alice", "guerrier");
        run("spawn zombie", "spawn zombie");
        String out = run("attack alice 2", "attack alice 2", "attack alice 2",
                "attack alice 3", "attack alice 3", "attack alice 3");
        // The two zombie kills' XP adds up in one bar as +20.
        assertTrue(out.contains("(boss bar 20%) +20 XP · Guerrier Niv. 1 (20%)"), out);
        // Fall damage shows no floating number.
        assertFalse(run("hurt alice 2 FALL", "tick 2").contains("floating text"));
    }
}
