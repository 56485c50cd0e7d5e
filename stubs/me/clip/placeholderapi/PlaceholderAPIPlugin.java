// Stand-in for the PlaceholderAPI plug-in (me.clip.placeholderapi.PlaceholderAPIPlugin): present so that other plug-ins see "PlaceholderAPI" enabled.
package me.clip.placeholderapi;

import org.bukkit.plugin.java.JavaPlugin;

/** The PlaceholderAPI plug-in; its work is done by PlaceholderAPI's static methods. */
public final class PlaceholderAPIPlugin extends JavaPlugin {
}
