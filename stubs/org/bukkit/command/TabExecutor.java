// Stand-in for the Paper API (org.bukkit.command.TabExecutor): only what this plug-in calls.
package org.bukkit.command;

public interface TabExecutor extends TabCompleter, CommandExecutor { }
