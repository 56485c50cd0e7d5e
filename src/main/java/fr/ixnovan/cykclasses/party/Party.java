package fr.ixnovan.cykclasses.party;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * A party: its members in joining order, its leader and its settings (XP mode, friendly fire).
 */
public final class Party {

    /** EQUAL: the XP split evenly between the eligible members. SHARED: a bonus pool split between them. */
    public enum XpMode { EQUAL, SHARED }

    private final UUID id = UUID.randomUUID();
    // Thread-safe and in joining order, since chat may read members off the main thread.
    private final Set<UUID> members = new CopyOnWriteArraySet<>();
    private final XpMode xpMode;
    private final boolean friendlyFire;
    private UUID leader;

    public Party(UUID leader, XpMode xpMode, boolean friendlyFire) {
        this.leader = leader;
        this.xpMode = xpMode;
        this.friendlyFire = friendlyFire;
        members.add(leader);
    }

    public UUID id() { return id; }

    public boolean contains(UUID uuid) { return members.contains(uuid); }

    /** All members, online or not. */
    public int size() { return members.size(); }

    /** The leader is kept apart from the members, so this still answers after a removal. */
    public boolean isLeader(UUID uuid) { return uuid.equals(leader); }

    public void setLeader(UUID uuid) { leader = uuid; }

    public void add(UUID uuid) { members.add(uuid); }

    public void remove(UUID uuid) { members.remove(uuid); }

    public Collection<UUID> members() { return members; }

    public List<Player> onlineMembers() {
        return members.stream().map(Bukkit::getPlayer).filter(Objects::nonNull).toList();
    }

    public XpMode xpMode() { return xpMode; }

    public boolean friendlyFire() { return friendlyFire; }
}
