// Stand-in for the Paper API (org.bukkit.entity.Arrow): only what this plug-in calls.
package org.bukkit.entity;

public interface Arrow extends AbstractArrow {
}
