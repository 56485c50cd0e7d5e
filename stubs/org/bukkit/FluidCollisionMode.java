// Stand-in for the Paper API (org.bukkit.FluidCollisionMode): only what this plug-in calls.
package org.bukkit;

public enum FluidCollisionMode { NEVER, SOURCE_ONLY, ALWAYS }
