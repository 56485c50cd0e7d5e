// Stand-in for the Paper API (org.bukkit.Particle): only what this plug-in calls.
package org.bukkit;

public enum Particle {
    ANGRY_VILLAGER, CLOUD, COMPOSTER, CRIT, DUST, ENCHANT, ENCHANTED_HIT, END_ROD, EXPLOSION, FLAME, HAPPY_VILLAGER, HEART,
    ITEM_SNOWBALL, LARGE_SMOKE, LAVA, PORTAL, REVERSE_PORTAL, SMALL_FLAME, SMOKE, SNOWFLAKE, SQUID_INK, SWEEP_ATTACK,
    TOTEM_OF_UNDYING, WITCH;

    public static class DustOptions {
        private final Color color;
        private final float size;

        /**
         * A null colour is accepted here, while Bukkit's DustOptions rejects it with
         * IllegalArgumentException.
         */
        public DustOptions(Color color, float size) {
            this.color = color;
            this.size = size;
        }

        public Color getColor() { return color; }
        public float getSize() { return size; }
    }
}
