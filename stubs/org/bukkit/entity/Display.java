// Stand-in for the Paper API (org.bukkit.entity.Display): only what this plug-in calls.
package org.bukkit.entity;

import org.bukkit.util.Transformation;

public interface Display extends Entity {
    void setBillboard(Billboard billboard);
    void setBrightness(Brightness brightness);
    void setTransformation(Transformation transformation);
    void setInterpolationDelay(int ticks);
    void setInterpolationDuration(int ticks);
    void setTeleportDuration(int ticks);

    enum Billboard { CENTER }

    final class Brightness {
        private final int blockLight;
        private final int skyLight;

        /**
         * Unchecked here; Paper rejects light levels outside 0 to 15 with
         * IllegalArgumentException.
         */
        public Brightness(int blockLight, int skyLight) {
            this.blockLight = blockLight;
            this.skyLight = skyLight;
        }

        public int getBlockLight() { return blockLight; }
        public int getSkyLight() { return skyLight; }
    }
}
