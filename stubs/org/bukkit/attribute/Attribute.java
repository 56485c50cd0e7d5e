// Stand-in for the Paper API (org.bukkit.attribute.Attribute): only what this plug-in calls.
package org.bukkit.attribute;

public enum Attribute {
    MAX_HEALTH(1, 1024), MOVEMENT_SPEED(0, 1024), ARMOR(0, 30), ATTACK_SPEED(0, 1024);

    private final double min;
    private final double max;

    Attribute(double min, double max) {
        this.min = min;
        this.max = max;
    }

    /** Clamps a computed value to the range the game allows for this attribute. */
    double clamp(double value) { return Math.max(min, Math.min(max, value)); }
}
