// Stand-in for the MythicMobs API (io.lumine.mythic.core.mobs.ActiveMob): only what this plug-in calls.
package io.lumine.mythic.core.mobs;

/** A spawned entity that MythicMobs knows as one of its mobs. */
public final class ActiveMob {

    private final String type;
    private final double level;
    private final String displayName;

    public ActiveMob(String type, double level, String displayName) {
        this.type = type;
        this.level = level;
        this.displayName = displayName;
    }

    public String getMobType() { return type; }

    public double getLevel() { return level; }

    /** Null when the mob type has no display name. */
    public String getDisplayName() { return displayName; }
}
