// Stand-in for the Paper API (org.bukkit.inventory.ItemFlag): only what this plug-in calls.
package org.bukkit.inventory;

public enum ItemFlag { HIDE_ENCHANTS, HIDE_ATTRIBUTES, HIDE_UNBREAKABLE, HIDE_ADDITIONAL_TOOLTIP }
