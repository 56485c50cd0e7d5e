// Stand-in for the Paper API (org.bukkit.inventory.EquipmentSlotGroup): only what this plug-in calls.
package org.bukkit.inventory;

public final class EquipmentSlotGroup {
    public static final EquipmentSlotGroup ANY = new EquipmentSlotGroup("any");

    private final String key;

    private EquipmentSlotGroup(String key) {
        this.key = key;
    }

    @Override
    public String toString() { return key; }
}
