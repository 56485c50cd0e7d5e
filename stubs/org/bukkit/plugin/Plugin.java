// Stand-in for the Paper API (org.bukkit.plugin.Plugin): only what this plug-in calls.
package org.bukkit.plugin;

import java.util.logging.Logger;

public interface Plugin {
    String getName();
    boolean isEnabled();
    Logger getLogger();
}
