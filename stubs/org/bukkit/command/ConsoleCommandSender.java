// Stand-in for the Paper API (org.bukkit.command.ConsoleCommandSender): only what this plug-in calls.
package org.bukkit.command;

public interface ConsoleCommandSender extends CommandSender { }
