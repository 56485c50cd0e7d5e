// Stand-in for the Paper API (org.bukkit.block.data.BlockData): only what this plug-in calls.
package org.bukkit.block.data;

public interface BlockData { }
