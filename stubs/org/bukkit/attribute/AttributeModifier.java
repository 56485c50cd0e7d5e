// Stand-in for the Paper API (org.bukkit.attribute.AttributeModifier): only what this plug-in calls.
package org.bukkit.attribute;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.EquipmentSlotGroup;

public class AttributeModifier implements Keyed {
    private final NamespacedKey key;
    private final double amount;
    private final Operation operation;

    /**
     * Bukkit keeps the slot group for getSlotGroup, but this stub drops it.
     */
    public AttributeModifier(NamespacedKey key, double amount, Operation operation, EquipmentSlotGroup slot) {
        this.key = key;
        this.amount = amount;
        this.operation = operation;
    }

    @Override
    public NamespacedKey getKey() { return key; }
    public double getAmount() { return amount; }
    public Operation getOperation() { return operation; }

    public enum Operation { ADD_NUMBER, ADD_SCALAR, MULTIPLY_SCALAR_1 }
}
