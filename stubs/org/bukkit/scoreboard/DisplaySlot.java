// Stand-in for the Paper API (org.bukkit.scoreboard.DisplaySlot): only what this plug-in calls.
package org.bukkit.scoreboard;

public enum DisplaySlot { SIDEBAR }
