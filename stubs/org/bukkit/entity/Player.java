// Stand-in for the Paper API (org.bukkit.entity.Player): only what this plug-in calls.
package org.bukkit.entity;

import net.kyori.adventure.text.Component;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.Plugin;
import org.bukkit.scoreboard.Scoreboard;

public interface Player extends HumanEntity, OfflinePlayer {
    Component displayName();
    boolean isSprinting();
    Scoreboard getScoreboard();
    void setScoreboard(Scoreboard scoreboard);
    void showEntity(Plugin plugin, Entity entity);
}
