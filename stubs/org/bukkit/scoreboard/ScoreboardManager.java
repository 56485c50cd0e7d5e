// Stand-in for the Paper API (org.bukkit.scoreboard.ScoreboardManager): only what this plug-in calls.
package org.bukkit.scoreboard;

public interface ScoreboardManager {
    Scoreboard getMainScoreboard();
    Scoreboard getNewScoreboard();
}
