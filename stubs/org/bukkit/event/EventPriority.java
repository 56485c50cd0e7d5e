// Stand-in for the Paper API (org.bukkit.event.EventPriority): only what this plug-in calls.
package org.bukkit.event;

public enum EventPriority { LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR }
