// Stand-in for the Paper API (org.bukkit.command.CommandSender): only what this plug-in calls.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

public interface CommandSender extends Audience {
    String getName();
    boolean hasPermission(String permission);
}
