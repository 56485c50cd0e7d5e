// Stand-in for the Paper API (org.bukkit.plugin.PluginManager): only what this plug-in calls.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

public interface PluginManager {
    void registerEvents(Listener listener, Plugin plugin);
    void callEvent(Event event);
    void disablePlugin(Plugin plugin);
    boolean isPluginEnabled(String name);
}
