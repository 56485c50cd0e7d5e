// Stand-in for the Paper API (org.bukkit.scoreboard.Score): only what this plug-in calls.
package org.bukkit.scoreboard;

import net.kyori.adventure.text.Component;

public interface Score {
    void setScore(int score);
    void customName(Component name);
}
