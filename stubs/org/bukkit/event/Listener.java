// Stand-in for the Paper API (org.bukkit.event.Listener): only what this plug-in calls.
package org.bukkit.event;

public interface Listener {
}
