// Stand-in for the Paper API (org.bukkit.GameMode): only what this plug-in calls.
package org.bukkit;

public enum GameMode { SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR }
