/*
 * Combat tests drive a simulated server through text commands, then check the printed output and
 * the players' profiles. They cover kill XP and the level-up event, XP sharing within a party,
 * class damage multipliers, critical hits and the weapon penalty, parry, the mana shield, ally
 * protection and a frozen attacker. spawn turns a spawn command's output into the mob number that
 * later attack commands take. kill builds on spawn and spends three attacks on a fresh mob, which
 * the tests rely on to finish it.
 */
package fr.ixnovan.cykclasses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.ixnovan.cykclasses.api.event.PlayerClassLevelUpEvent;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.Test;

class CombatTest extends ServerTest {

    /** Spawns a mob; returns its number. */
    String spawn(String type) {
        // The greedy pattern keeps the digits after the last '#' followed by digits, so output
        // holding "zombie #7" yields "7"; output with no such '#' comes back whole.
        return run("spawn " + type).replaceAll("(?s).*#(\\d+).*", "$1");
    }

    String kill(String attacker, String type) {
        String mob = spawn(type);
        // Three hits are expected to kill: a guerrier hits for 6.9, so a 20-health zombie falls on
        // the third hit (20.7 in all).
        return run("attack " + attacker + " " + mob, "attack " + attacker + " " + mob, "attack " + attacker + " " + mob);
    }

    /** alice leads a party that bob joined. */
    void party(boolean friendlyFire) {
        run("alice /groupe creer");
        // Slot 13 is clicked only when friendly fire is off, and always before slot 15 and the
        // invite; bob must accept before he counts as a member.
        if (!friendlyFire) run("click alice 13");
        run("click alice 15", "alice /groupe inviter bob", "bob /groupe accepter alice");
    }

    @Test
    void killGivesClassXpAndLevelsUpWithEvent() {
        player("alice", "guerrier");
        List<String> levels = new ArrayList<>();
        Bukkit.getPluginManager().registerEvents(new Listener() {
            @EventHandler
            void up(PlayerClassLevelUpEvent e) { levels.add(e.getOldLevel() + ">" + e.getNewLevel()); }
        }, plugin());
        kill("alice", "cow");
        // A cow kill is expected to leave class XP at 0.
        assertEquals(0, profile("alice").getXp());
        run("console /classe xp alice 95");
        // The zombie kill takes alice past level 2, and the values asserted below fit 95 + 10 -
        // 100 = 5 XP left over.
        String out = kill("alice", "zombie");
        assertTrue(out.contains("Tu passes au niveau 2 !"), out);
        assertEquals(List.of("1>2"), levels);
        assertEquals(2, profile("alice").getLevel());
        assertEquals(5, profile("alice").getXp());
    }

    @Test
    void partyMembersInRangeShareKillXp() {
        player("alice", "guerrier");
        player("bob", "mage");
        party(true);
        kill("alice", "zombie");
        // Shared between two members in range, the kill gives each 5.5.
        assertEquals(5.5, profile("alice").getXp());
        assertEquals(5.5, profile("bob").getXp());
        run("tp bob 100 64 100");
        kill("alice", "zombie");
        // With bob out of range, alice alone gets the full 10 (5.5 to 15.5) and bob keeps 5.5.
        assertEquals(15.5, profile("alice").getXp());
        assertEquals(5.5, profile("bob").getXp());
        player("carol", "guerrier");
        player("dave", "mage");
        run("carol /groupe creer", "click carol 11", "click carol 15", "carol /groupe inviter dave",
                "dave /groupe accepter carol");
        // carol's party is also set up with slot 11, and there the same kill splits evenly into 5
        // each.
        kill("carol", "zombie");
        assertEquals(5, profile("carol").getXp());
        assertEquals(5, profile("dave").getXp());
    }

    @Test
    void classMultipliersCriticalHitAndWeaponPenalty() throws Exception {
        // Both crit-chance values become 1.0 so every hit that can crit does; the restart loads
        // the edited classes.yml.
        edit("classes.yml", "crit-chance: 0.1\n", "crit-chance: 1.0\n");
        edit("classes.yml", "crit-chance: 0.05\n", "crit-chance: 1.0\n");
        start(true, true);
        // An explosive arrow's blast is ranged damage (×1.2), with no melee crit.
        player("carol", "artificier");
        String zombie = spawn("zombie");
        // Level 20 comes before the cast, tp places carol, and 10 ticks let the arrow fly and
        // explode.
        String out = run("console /classe niveau carol 20", "tp carol 0.5 64 -5", "carol /competence fleche_explosive",
                "tick 10");
        assertTrue(out.contains("zombie #" + zombie + " hurt 26.18 (ENTITY_EXPLOSION by carol)"), out);
        player("alice", "guerrier");
        zombie = spawn("zombie");
        assertTrue(run("attack alice " + zombie).contains("hurt 6.9 (ENTITY_ATTACK by alice)"));
        out = run("give alice BOW", "hold alice 3", "shoot alice", "tick 5");
        // A bow in a guerrier's hand shows the penalty and scales ranged damage to 60%, giving
        // 3.6.
        assertTrue(out.contains("Arme mal adaptée : dégâts à 60%."), out);
        assertTrue(out.contains("zombie #" + zombie + " hurt 3.6 (PROJECTILE by alice)"), out);
        player("bob", "assassin");
        assertTrue(run("attack bob " + spawn("zombie")).contains("hurt 9.9 (ENTITY_ATTACK by bob)"));
    }

    @Test
    void parryCountersOnceAndManaShieldAbsorbsForMana() {
        player("bob", "duelliste");
        run("console /classe niveau bob 15");
        String zombie = spawn("zombie");
        // The parry is cast before the zombie attacks; bob takes nothing and the zombie takes 8.8
        // back.
        String out = run("bob /competence parade", "attack " + zombie + " bob");
        assertFalse(out.contains("bob hurt"), out);
        assertTrue(out.contains("zombie #" + zombie + " hurt 8.8 (ENTITY_ATTACK by bob)"), out);
        // A second attack does land, so the parry counters only once.
        assertTrue(run("attack " + zombie + " bob").contains("bob hurt"));
        player("alice", "mage");
        run("console /classe niveau alice 10", "alice /competence bouclier_de_mana");
        assertTrue(run("hurt alice 4").contains("alice hurt 2 (CUSTOM)"));
        // Expected mana is the starting 150 minus 25 and minus 4 for the hit, which itself lands
        // as only 2.
        assertEquals(150 - 25 - 4, profile("alice").getMana());
    }

    @Test
    void protectedAllyAndFrozenAttackerDealNoDamage() {
        player("alice", "cryomancien");
        player("bob", "guerrier");
        party(false);
        // With friendly fire off, alice's attack on her party member bob does no damage.
        assertFalse(run("attack alice bob").contains("hurt"));
        run("console /classe niveau alice 15");
        String zombie = spawn("zombie");
        // After the nova, the zombie's attack leaves alice unhurt, while the output shows the
        // zombie hurt for 5.
        String out = run("alice /competence nova_de_givre", "attack " + zombie + " alice");
        assertTrue(out.contains("zombie #" + zombie + " hurt 5"), out);
        assertFalse(out.contains("alice hurt"), out);
    }
}
