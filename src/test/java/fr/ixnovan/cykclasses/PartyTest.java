/*
 * Tests parties and chat routing through console lines: creating a party in its menu, invites, the
 * leader's powers, the size limit, and party chat through /gc and /global. Each test makes players
 * join, runs /groupe commands and asserts exact chat lines with assertSaid. It then checks
 * membership through plugin().parties(), whose get returns null for a player in no party.
 */
package fr.ixnovan.cykclasses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Parties (job 18) and chat (job 19). */
class PartyTest extends ServerTest {

    /**
     * Each expected line must end in a newline, so it matches a full printed line's end and not
     * just a prefix; a failure shows the missing line above the whole output.
     */
    private void assertSaid(String out, String... lines) {
        for (String line : lines) assertTrue(out.contains(line + "\n"), line + " in\n" + out);
    }

    @Test
    void partyMadeInItsMenuThenInviteAcceptDenyLeavePromoteKickDisband() {
        run("join alice", "join bob", "join carl", "join dave");
        // The party only exists after the clicks in its creation menu, and the creation message
        // repeats the options set there.
        assertSaid(run("alice /groupe creer", "click alice 11", "click alice 15"),
                "[alice] [CykClasses] Groupe créé (XP égale, tir ami activé).");
        // carl names the inviter in his accept while bob and dave do not, so both forms are
        // covered.
        String out = run("alice /groupe inviter bob", "bob /groupe accepter",
                "alice /groupe inviter carl", "carl /groupe accepter alice",
                "alice /groupe inviter dave", "dave /groupe refuser",
                "alice /groupe inviter dave", "dave /groupe accepter");
        assertSaid(out, "[bob] [CykClasses] alice t'invite dans son groupe (XP égale, tir ami activé).",
                "[alice] [CykClasses] carl a rejoint le groupe.",
                "[alice] [CykClasses] dave a refusé ton invitation.", "[dave] [CykClasses] Invitation refusée.",
                "[bob] [CykClasses] dave a rejoint le groupe.");
        // Four members: the leader plus bob, carl and dave.
        assertEquals(4, plugin().parties().get(online("alice")).size());
        // The kick comes from bob, so it only works because the promotion made him leader.
        out = run("dave /groupe quitter", "alice /groupe promouvoir bob", "bob /groupe exclure carl");
        assertSaid(out, "[alice] [CykClasses] dave a quitté le groupe.", "[dave] [CykClasses] Tu as quitté le groupe.",
                "[alice] [CykClasses] bob est le nouveau chef du groupe.",
                "[alice] [CykClasses] carl a été exclu du groupe.", "[carl] [CykClasses] Tu as été exclu du groupe.");
        assertTrue(plugin().parties().get(online("bob")).isLeader(online("bob").getUniqueId()));
        assertSaid(run("bob /groupe dissoudre"), "[alice] [CykClasses] Le groupe est dissous.");
        // After the disband no party is left for alice.
        assertNull(plugin().parties().get(online("alice")));
    }

    @Test
    void invitesRefusedOutsideAPartyToOneselfToAMemberByAMemberAndWhenFull() throws Exception {
        // max-size is lowered to 2 and the server restarted for it to apply.
        edit("config.yml", "max-size: 5", "max-size: 2");
        start(true, true);
        run("join alice", "join bob", "join carl", "join dave");
        // Inviting before creating any party is refused.
        assertSaid(run("alice /groupe inviter bob"), "[alice] [CykClasses] Tu n'es dans aucun groupe.");
        run("alice /groupe creer", "click alice 15");
        // Inviting oneself must print no invitation text.
        assertFalse(run("alice /groupe inviter alice").contains("Invitation"));
        // Both invites fit while alice is alone; the second is refused at its accept.
        run("alice /groupe inviter bob", "alice /groupe inviter carl", "bob /groupe accepter");
        // The size is checked again at accept time, so carl's pending invite fails once bob filled
        // the party.
        assertSaid(run("carl /groupe accepter"), "[carl] [CykClasses] Le groupe est complet (2 joueurs).");
        assertSaid(run("alice /groupe inviter dave"), "[alice] [CykClasses] Le groupe est complet (2 joueurs).");
        assertSaid(run("alice /groupe inviter bob"), "[alice] [CykClasses] bob est déjà dans un groupe.");
        // bob is a member but not the leader, so he cannot invite.
        assertSaid(run("bob /groupe inviter dave"), "[bob] [CykClasses] Seul le chef du groupe peut faire ça.");
        // The refused accept left carl out of the party.
        assertFalse(plugin().parties().get(online("alice")).contains(online("carl").getUniqueId()));
    }

    @Test
    void acceptWithoutInviteOrAfterDisbandAndKicksByANonLeaderOrOfAStrangerAreRefused() {
        run("join alice", "join bob", "join carl");
        assertSaid(run("carl /groupe accepter"), "[carl] [CykClasses] Aucune invitation en attente.");
        run("alice /groupe creer", "click alice 15", "alice /groupe inviter bob", "bob /groupe accepter",
                "alice /groupe inviter carl");
        assertSaid(run("bob /groupe exclure alice"), "[bob] [CykClasses] Seul le chef du groupe peut faire ça.");
        // carl is only invited, not a member, so he cannot be kicked.
        assertSaid(run("alice /groupe exclure carl"), "[alice] [CykClasses] carl n'est pas dans ton groupe.");
        run("alice /groupe dissoudre");
        // Disbanding drops the pending invite too, so naming alice in the accept still finds none.
        assertSaid(run("carl /groupe accepter alice"), "[carl] [CykClasses] Aucune invitation en attente.");
        assertNull(plugin().parties().get(online("carl")));
    }

    @Test
    void chatShowsTheClassTagAndGcAndGlobalSwitchWhereMessagesGo() {
        player("alice", "guerrier");
        run("join bob", "join carl", "alice /groupe creer", "click alice 15", "alice /groupe inviter bob",
                "bob /groupe accepter");
        // carl is in no party and gets the plain chat with alice's class tag.
        assertSaid(run("chat alice salut"), "[carl] [Guerrier Niv. 1] <alice> salut");
        // /gc with no text switches alice's chat mode, while bob's /gc with text sends one message
        // to the party.
        String out = run("alice /gc", "chat alice secret", "bob /gc entre nous");
        assertSaid(out, "[alice] [CykClasses] Tes messages vont maintenant au groupe.",
                "[bob] [Groupe] alice » secret", "[alice] [Groupe] bob » entre nous");
        // carl, outside the party, receives none of the party messages.
        assertFalse(out.contains("[carl]"), out);
        // /global sends alice's later messages back to everyone with the class tag.
        out = run("alice /global", "chat alice public");
        assertSaid(out, "[alice] [CykClasses] Tes messages vont maintenant au chat global.",
                "[carl] [Guerrier Niv. 1] <alice> public");
    }

    @Test
    void partyChatNeedsAPartyAndEndsWithIt() {
        player("alice", "guerrier");
        run("join bob");
        assertSaid(run("bob /gc bonjour"), "[bob] [CykClasses] Tu n'es dans aucun groupe.");
        // bob has no class, so no tag.
        assertSaid(run("chat bob bonjour"), "[alice] <bob> bonjour");
        // alice turns on party chat and then leaves; she joins bob's new party afterwards.
        run("alice /groupe creer", "click alice 15", "alice /groupe inviter bob", "bob /groupe accepter",
                "alice /gc", "alice /groupe quitter", "bob /groupe creer", "click bob 15",
                "bob /groupe inviter alice", "alice /groupe accepter");
        // Leaving ended alice's party-chat mode, so in the new party her message still goes out in
        // the global format.
        assertSaid(run("chat alice re"), "[bob] [Guerrier Niv. 1] <alice> re");
    }
}
