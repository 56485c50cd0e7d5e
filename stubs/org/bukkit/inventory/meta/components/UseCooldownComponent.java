// Stand-in for the Paper API (org.bukkit.inventory.meta.components.UseCooldownComponent): only what this plug-in calls.
package org.bukkit.inventory.meta.components;

import org.bukkit.NamespacedKey;

public interface UseCooldownComponent {
    float getCooldownSeconds();
    void setCooldownSeconds(float seconds);
    NamespacedKey getCooldownGroup();
    void setCooldownGroup(NamespacedKey group);
}
