// Stand-in for the Paper API (org.bukkit.inventory.EquipmentSlot): only what this plug-in calls.
package org.bukkit.inventory;

public enum EquipmentSlot { HAND, OFF_HAND, FEET, LEGS, CHEST, HEAD }
