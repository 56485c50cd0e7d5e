// Stand-in for the Paper API (org.bukkit.inventory.meta.components.CustomModelDataComponent): only what this plug-in calls.
package org.bukkit.inventory.meta.components;

import java.util.List;

public interface CustomModelDataComponent {
    List<Float> getFloats();
    void setFloats(List<Float> floats);
}
