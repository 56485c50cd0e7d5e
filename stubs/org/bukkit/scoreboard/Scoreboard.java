// Stand-in for the Paper API (org.bukkit.scoreboard.Scoreboard): only what this plug-in calls.
package org.bukkit.scoreboard;

import java.util.Set;

import net.kyori.adventure.text.Component;

public interface Scoreboard {
    Objective getObjective(String name);
    Objective registerNewObjective(String name, Criteria criteria, Component displayName);
    Set<String> getEntries();
    void resetScores(String entry);
}
