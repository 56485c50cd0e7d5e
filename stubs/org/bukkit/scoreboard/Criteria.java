// Stand-in for the Paper API (org.bukkit.scoreboard.Criteria): only what this plug-in calls.
package org.bukkit.scoreboard;

public interface Criteria {
    Criteria DUMMY = () -> "dummy";

    String getName();
}
