// Stand-in for the Paper API (org.bukkit.attribute.AttributeInstance): only what this plug-in calls.
package org.bukkit.attribute;

import java.util.LinkedHashMap;
import java.util.Map;

import net.kyori.adventure.key.Key;

/** A class here (an interface in Paper) so the modifier arithmetic lives in one place for any stand-in entity. */
public class AttributeInstance {
    private final Attribute attribute;
    private final Map<Key, AttributeModifier> modifiers = new LinkedHashMap<>();
    private final double baseValue;

    public AttributeInstance(Attribute attribute, double baseValue) {
        this.attribute = attribute;
        this.baseValue = baseValue;
    }

    public void addTransientModifier(AttributeModifier modifier) {
        if (modifiers.putIfAbsent(modifier.getKey(), modifier) != null) {
            throw new IllegalArgumentException("Modifier is already applied on this attribute: " + modifier.getKey());
        }
    }

    public void removeModifier(Key key) { modifiers.remove(key); }

    /** Base plus ADD_NUMBER amounts, then plus that sum times each ADD_SCALAR, then times (1 + each MULTIPLY_SCALAR_1). */
    public double getValue() {
        double sum = baseValue;
        for (AttributeModifier m : modifiers.values()) {
            if (m.getOperation() == AttributeModifier.Operation.ADD_NUMBER) sum += m.getAmount();
        }
        double value = sum;
        for (AttributeModifier m : modifiers.values()) {
            if (m.getOperation() == AttributeModifier.Operation.ADD_SCALAR) value += sum * m.getAmount();
        }
        for (AttributeModifier m : modifiers.values()) {
            if (m.getOperation() == AttributeModifier.Operation.MULTIPLY_SCALAR_1) value *= 1 + m.getAmount();
        }
        return attribute.clamp(value);
    }
}
