/*
 * Tracks which party each player belongs to, the invitations pending for each player, and how kill
 * XP is divided among nearby members. byPlayer maps each member's UUID to their Party and is the
 * only record of membership: a party counts as alive only while some member still maps to it, so
 * once its last mapping goes, its pending invites stop being valid. Players move in through invite
 * and then accept or deny. Leave, kick and disband go through code that clears byPlayer entries,
 * turns off party chat and removes scoreboards through the plugin's HUD. Invitations expire by
 * timestamp and are pruned lazily on lookup and also by tickInvites.
 */
package fr.ixnovan.cykclasses.party;

import fr.ixnovan.cykclasses.CykClasses;
import fr.ixnovan.cykclasses.data.PlayerProfile;
import fr.ixnovan.cykclasses.util.Text;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * Handles party membership, invitations and shared XP (both an "equal split"
 * mode and a "shared" mode with a group bonus).
 */
public final class PartyManager {

    /**
     * expires is an absolute System.currentTimeMillis() deadline; inviter is kept so the inviter
     * can be told of a refusal and so the name typed in accept or deny can be matched.
     */
    private record Invite(Party party, UUID inviter, long expires) {}

    private final CykClasses plugin;
    private final Map<UUID, Party> byPlayer = new ConcurrentHashMap<>();
    /**
     * For each target, a LinkedHashMap keeps invites in arrival order with at most one per party;
     * a second invite from the same party replaces the first and refreshes its deadline and
     * inviter.
     */
    private final Map<UUID, Map<UUID, Invite>> invites = new HashMap<>(); // target -> (partyId -> invite)

    public PartyManager(CykClasses plugin) {
        this.plugin = plugin;
    }

    public Party get(Player player) { return byPlayer.get(player.getUniqueId()); }

    public Party get(UUID uuid) { return byPlayer.get(uuid); }

    public boolean sameParty(Player a, Player b) {
        Party p = byPlayer.get(a.getUniqueId());
        return p != null && p.contains(b.getUniqueId());
    }

    /**
     * True only for a different player in the same party while friendly fire is off; a player is
     * never their own protected ally.
     */
    public boolean isProtectedAlly(Player a, Player b) {
        if (a.equals(b)) return false;
        Party p = byPlayer.get(a.getUniqueId());
        return p != null && p.contains(b.getUniqueId()) && !p.friendlyFire();
    }

    public int maxSize() {
        // Config values below 2 are raised to 2, so a party can always hold a leader and at least
        // one member.
        return Math.max(2, plugin.getConfig().getInt("party.max-size", 5));
    }

    public Party create(Player leader, Party.XpMode mode, boolean friendlyFire) {
        // Returns null when the leader already belongs to a party, so callers must handle a null
        // result.
        if (byPlayer.containsKey(leader.getUniqueId())) {
            plugin.messages().send(leader, "party.already-in");
            return null;
        }
        Party party = new Party(leader.getUniqueId(), mode, friendlyFire);
        byPlayer.put(leader.getUniqueId(), party);
        plugin.messages().send(leader, "party.created",
                Text.ph("xp_mode", modeName(mode)), Text.ph("friendly_fire", ffName(friendlyFire)));
        plugin.hud().refreshPartyBoard(party);
        return party;
    }

    public void invite(Player inviter, Player target) {
        Party party = get(inviter);
        if (party == null) {
            plugin.messages().send(inviter, "party.not-in");
            return;
        }
        // Non-leaders may invite only when party.members-can-invite is true.
        if (!party.isLeader(inviter.getUniqueId())
                && !plugin.getConfig().getBoolean("party.members-can-invite", false)) {
            plugin.messages().send(inviter, "party.not-leader");
            return;
        }
        // Self-invites are dropped without any message.
        if (target.equals(inviter)) return;
        if (byPlayer.containsKey(target.getUniqueId())) {
            plugin.messages().send(inviter, "party.target-in-party",
                    Text.ph("player", target.getName()));
            return;
        }
        // The size limit is checked here and again on accept, because the party may fill up in
        // between.
        if (party.size() >= maxSize()) {
            plugin.messages().send(inviter, "party.full", Text.ph("max", maxSize()));
            return;
        }
        // Seconds from config become milliseconds: the default of 60 sets a deadline 60000 ms
        // ahead.
        long timeout = plugin.getConfig().getLong("party.invite-timeout-seconds", 60) * 1000L;
        invites.computeIfAbsent(target.getUniqueId(), k -> new LinkedHashMap<>())
                .put(party.id(), new Invite(party, inviter.getUniqueId(), System.currentTimeMillis() + timeout));

        plugin.messages().send(inviter, "party.invite-sent", Text.ph("player", target.getName()));
        plugin.messages().send(target, "party.invite-received",
                Text.ph("player", inviter.getName()),
                Text.ph("xp_mode", modeName(party.xpMode())),
                Text.ph("friendly_fire", ffName(party.friendlyFire())));

        // The buttons run the accept and refuse commands with the inviter's name, which findInvite
        // later matches case-insensitively.
        Component accept = plugin.messages().get("party.button-accept")
                .clickEvent(ClickEvent.runCommand("/groupe accepter " + inviter.getName()))
                .hoverEvent(HoverEvent.showText(Text.mm("<green>/groupe accepter " + inviter.getName())));
        Component deny = plugin.messages().get("party.button-deny")
                .clickEvent(ClickEvent.runCommand("/groupe refuser " + inviter.getName()))
                .hoverEvent(HoverEvent.showText(Text.mm("<red>/groupe refuser " + inviter.getName())));
        // The buttons sit on one line, indented by three spaces.
        target.sendMessage(Component.text("   ").append(accept).append(Component.text("  ")).append(deny));
    }

    public void accept(Player player, String inviterName) {
        // The invite is consumed here, before the checks below, so an accept that fails still
        // discards it.
        Invite invite = findInvite(player, inviterName, true);
        if (invite == null) { plugin.messages().send(player, "party.no-invite"); return; }
        if (byPlayer.containsKey(player.getUniqueId())) {
            plugin.messages().send(player, "party.already-in");
            return;
        }
        Party party = invite.party();
        if (!isAlive(party)) { plugin.messages().send(player, "party.no-invite"); return; }
        if (party.size() >= maxSize()) {
            plugin.messages().send(player, "party.full", Text.ph("max", maxSize()));
            return;
        }
        // On success, every other pending invite for this player is dropped as well.
        invites.remove(player.getUniqueId());
        party.add(player.getUniqueId());
        byPlayer.put(player.getUniqueId(), party);
        broadcast(party, "party.joined", Text.ph("player", player.getName()));
        plugin.hud().refreshPartyBoard(party);
    }

    public void deny(Player player, String inviterName) {
        // Removes the matching invite; the inviter is told only if they are online.
        Invite invite = findInvite(player, inviterName, true);
        if (invite == null) { plugin.messages().send(player, "party.no-invite"); return; }
        Player inviter = Bukkit.getPlayer(invite.inviter());
        if (inviter != null) plugin.messages().send(inviter, "party.invite-denied",
                Text.ph("player", player.getName()));
        plugin.messages().send(player, "party.invite-denied-self");
    }

    private Invite findInvite(Player player, String inviterName, boolean remove) {
        Map<UUID, Invite> map = invites.get(player.getUniqueId());
        if (map == null) return null;
        long now = System.currentTimeMillis();
        // Expired invites and invites whose party has since lost all its members are purged before
        // matching.
        map.values().removeIf(i -> i.expires() < now || !isAlive(i.party()));
        Invite found = null;
        UUID foundKey = null;
        for (var e : map.entrySet()) {
            Invite i = e.getValue();
            // With no name given, the loop keeps overwriting, so the most recently inserted invite
            // wins.
            if (inviterName == null) { found = i; foundKey = e.getKey(); continue; }
            Player inviter = Bukkit.getPlayer(i.inviter());
            // An offline inviter is matched by their last known name; a null name never matches.
            String name = inviter != null ? inviter.getName()
                    : Bukkit.getOfflinePlayer(i.inviter()).getName();
            if (name != null && name.equalsIgnoreCase(inviterName)) {
                found = i;
                foundKey = e.getKey();
            }
        }
        if (found != null && remove) map.remove(foundKey);
        return found;
    }

    private boolean isAlive(Party party) {
        // Scans all values, and is true while at least one member still maps to this party.
        return byPlayer.containsValue(party);
    }

    public void leave(Player player) {
        Party party = get(player);
        if (party == null) { plugin.messages().send(player, "party.not-in"); return; }
        removeMember(party, player.getUniqueId(), "party.left", player.getName());
        plugin.messages().send(player, "party.left-self");
    }

    public void kick(Player leader, String targetName) {
        Party party = get(leader);
        if (party == null) { plugin.messages().send(leader, "party.not-in"); return; }
        if (!party.isLeader(leader.getUniqueId())) { plugin.messages().send(leader, "party.not-leader"); return; }
        UUID target = memberByName(party, targetName);
        // The leader cannot kick themselves; that case is reported as the name not being a member.
        if (target == null || target.equals(leader.getUniqueId())) {
            plugin.messages().send(leader, "party.not-member", Text.ph("player", targetName));
            return;
        }
        // Looked up before removal so that the kicked player, if online, gets their own notice.
        Player online = Bukkit.getPlayer(target);
        // The broadcast uses the name as the leader typed it, not the stored spelling.
        removeMember(party, target, "party.kicked", targetName);
        if (online != null) plugin.messages().send(online, "party.kicked-self");
    }

    public void promote(Player leader, String targetName) {
        Party party = get(leader);
        if (party == null) { plugin.messages().send(leader, "party.not-in"); return; }
        if (!party.isLeader(leader.getUniqueId())) { plugin.messages().send(leader, "party.not-leader"); return; }
        // Matching is case-insensitive and also finds offline members by their last known name.
        UUID target = memberByName(party, targetName);
        if (target == null) {
            plugin.messages().send(leader, "party.not-member", Text.ph("player", targetName));
            return;
        }
        party.setLeader(target);
        broadcast(party, "party.new-leader", Text.ph("player", targetName));
        plugin.hud().refreshPartyBoard(party);
    }

    public void disband(Player leader) {
        Party party = get(leader);
        if (party == null) { plugin.messages().send(leader, "party.not-in"); return; }
        if (!party.isLeader(leader.getUniqueId())) { plugin.messages().send(leader, "party.not-leader"); return; }
        disband(party);
    }

    public void disband(Party party) {
        // Members are told before their mappings, party-chat flags and scoreboards are cleared.
        broadcast(party, "party.disbanded");
        // Iterates over a copy of the member list; the Party object keeps its members, but with no
        // byPlayer entries left it is no longer alive, so its pending invites lapse.
        for (UUID uuid : new ArrayList<>(party.members())) {
            byPlayer.remove(uuid);
            // Only profiles that are already loaded are reset; a null result is skipped.
            PlayerProfile prof = plugin.profiles().getIfLoaded(uuid);
            if (prof != null) prof.setPartyChat(false);
            Player p = Bukkit.getPlayer(uuid);
            if (p != null) plugin.hud().removePartyBoard(p);
        }
    }

    public void chat(Player sender, String message) {
        Party party = get(sender);
        if (party == null) {
            plugin.messages().send(sender, "party.not-in");
            return;
        }
        plugin.chat().sendParty(sender, party, message);
    }

    public void togglePartyChat(Player player) {
        Party party = get(player);
        PlayerProfile profile = plugin.profiles().get(player);
        // Outside a party, chat mode is forced off rather than toggled.
        if (party == null) {
            profile.setPartyChat(false);
            plugin.messages().send(player, "party.not-in");
            return;
        }
        profile.setPartyChat(!profile.isPartyChat());
        plugin.messages().send(player, profile.isPartyChat() ? "party.chat-on" : "party.chat-off");
    }

    public void onQuit(Player player) {
        // Only invites received by the quitting player are dropped; invites they sent remain until
        // they expire or their party stops being alive.
        invites.remove(player.getUniqueId());
        Party party = get(player);
        if (party != null) removeMember(party, player.getUniqueId(), "party.left", player.getName());
    }

    public void disbandAll() {
        // A HashSet collapses the per-member entries to one entry per party before the scoreboards
        // are removed.
        for (Party party : new ArrayList<>(new HashSet<>(byPlayer.values()))) {
            for (Player p : party.onlineMembers()) plugin.hud().removePartyBoard(p);
        }
        // Unlike disband, this sends no messages and leaves party-chat flags as they are.
        byPlayer.clear();
        invites.clear();
    }

    private void removeMember(Party party, UUID uuid, String messageKey, String name) {
        // The member leaves both the party and the map first, so the size checks below count only
        // those who remain.
        party.remove(uuid);
        byPlayer.remove(uuid);
        PlayerProfile prof = plugin.profiles().getIfLoaded(uuid);
        if (prof != null) prof.setPartyChat(false);
        Player p = Bukkit.getPlayer(uuid);
        if (p != null) plugin.hud().removePartyBoard(p);

        // With disband-when-alone on, which is the default, a party left with at most one member
        // is dissolved, which also clears that member's mapping.
        if (party.size() <= 1 && plugin.getConfig().getBoolean("party.disband-when-alone", true)) {
            disband(party);
            return;
        }
        // With the setting off, an emptied party ends here with no message, while a single
        // remaining member still gets the notices below.
        if (party.size() == 0) return;

        broadcast(party, messageKey, Text.ph("player", name));
        // isLeader is asked after removal, so a departing leader hands over to the first remaining
        // member in iteration order.
        if (party.isLeader(uuid)) {
            UUID next = party.members().iterator().next();
            party.setLeader(next);
            // An offline successor is announced as "?".
            Player np = Bukkit.getPlayer(next);
            broadcast(party, "party.new-leader",
                    Text.ph("player", np != null ? np.getName() : "?"));
        }
        plugin.hud().refreshPartyBoard(party);
    }

    private UUID memberByName(Party party, String name) {
        for (UUID uuid : party.members()) {
            Player p = Bukkit.getPlayer(uuid);
            String n = p != null ? p.getName() : Bukkit.getOfflinePlayer(uuid).getName();
            if (n != null && n.equalsIgnoreCase(name)) return uuid;
        }
        return null;
    }

    /**
     * Only online members receive the message.
     */
    public void broadcast(Party party, String key, TagResolver... resolvers) {
        for (Player p : party.onlineMembers()) plugin.messages().send(p, key, resolvers);
    }

    // ---------------------------------------------------------- xp sharing

    /**
     * Computes the XP each recipient should receive when {@code killer} earns
     * {@code xp}. Recipients are the killer plus party members within range,
     * all of them needing a class. Returns player -> xp.
     */
    public Map<Player, Double> xpShares(Player killer, Location where, double xp) {
        Map<Player, Double> out = new LinkedHashMap<>();
        Party party = get(killer);
        if (party == null) {
            out.put(killer, xp);
            return out;
        }
        // Range defaults to 40 blocks and is compared squared against distanceSquared, which
        // avoids a square root.
        double range = plugin.getConfig().getDouble("party.xp-share-range", 40);
        List<Player> eligible = new ArrayList<>();
        for (Player p : party.onlineMembers()) {
            // The killer qualifies whatever their world, distance, death or game mode; other
            // members must be in the same world, within range, alive and not spectating.
            if (p.equals(killer) || (p.getWorld().equals(where.getWorld())
                    && p.getLocation().distanceSquared(where) <= range * range
                    && !p.isDead() && p.getGameMode() != GameMode.SPECTATOR)) {
                // Everyone, the killer included, must also have a class to receive a share.
                if (plugin.profiles().get(p).hasClass()) eligible.add(p);
            }
        }
        // If nobody qualifies, for instance when the killer has no class and no member is near,
        // the killer still gets the full amount.
        if (eligible.isEmpty()) {
            out.put(killer, xp);
            return out;
        }
        // Example in equal mode: 100 XP and 4 eligible players give 25 each, so the total never
        // exceeds the original amount.
        if (party.xpMode() == Party.XpMode.EQUAL) {
            // Equal mode splits the XP evenly, with no bonus.
            for (Player p : eligible) out.put(p, xp / eligible.size());
        } else {
            // SHARED : the pool is augmented, then divided.
            double bonus = plugin.getConfig().getDouble("party.shared-bonus-per-member", 0.10);
            // Each extra eligible player adds the bonus to the multiplier: 100 XP, 4 players and
            // the default 0.10 give 130 in total and 32.5 each; one player alone gets exactly xp.
            double total = xp * (1 + bonus * (eligible.size() - 1));
            double each = total / eligible.size();
            for (Player p : eligible) out.put(p, each);
        }
        return out;
    }

    /** The player plus party members near them. */
    public List<Player> membersNear(Player player, double radius) {
        List<Player> out = new ArrayList<>();
        // The caller always comes first, whatever their state; only the other members are
        // filtered.
        out.add(player);
        Party party = get(player);
        if (party == null) return out;
        for (Player p : party.onlineMembers()) {
            if (p.equals(player)) continue;
            // Uses the same filter as xpShares, except that no class is required.
            if (p.getWorld().equals(player.getWorld())
                    && p.getLocation().distanceSquared(player.getLocation()) <= radius * radius
                    && !p.isDead() && p.getGameMode() != GameMode.SPECTATOR) {
                out.add(p);
            }
        }
        return out;
    }

    /** Cleans expired invitations. */
    public void tickInvites() {
        long now = System.currentTimeMillis();
        Iterator<Map.Entry<UUID, Map<UUID, Invite>>> it = invites.entrySet().iterator();
        while (it.hasNext()) {
            Map<UUID, Invite> map = it.next().getValue();
            // Only the deadline is checked here; invites to parties that are no longer alive are
            // purged by findInvite when the target next accepts or refuses.
            map.values().removeIf(i -> i.expires() < now);
            // Targets with no invites left are removed, so the outer map does not keep empty
            // entries.
            if (map.isEmpty()) it.remove();
        }
    }

    public String modeName(Party.XpMode mode) {
        // Any mode other than EQUAL is shown with the shared label.
        return plugin.messages().raw(mode == Party.XpMode.EQUAL ? "party.mode-equal" : "party.mode-shared");
    }

    public String ffName(boolean ff) {
        return plugin.messages().raw(ff ? "party.ff-on" : "party.ff-off");
    }
}
