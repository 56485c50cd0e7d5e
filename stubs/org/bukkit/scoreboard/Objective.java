// Stand-in for the Paper API (org.bukkit.scoreboard.Objective): only what this plug-in calls.
package org.bukkit.scoreboard;

import io.papermc.paper.scoreboard.numbers.NumberFormat;
import net.kyori.adventure.text.Component;

public interface Objective {
    void displayName(Component displayName);
    void setDisplaySlot(DisplaySlot slot);
    void numberFormat(NumberFormat format);
    Score getScore(String entry);
}
