// Stand-in for the Paper API (org.bukkit.event.inventory.CraftItemEvent): only what this plug-in calls.
package org.bukkit.event.inventory;

import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.Recipe;

public class CraftItemEvent extends InventoryClickEvent {
    private final Recipe recipe;

    public CraftItemEvent(Recipe recipe, InventoryView view, int rawSlot, ClickType click) {
        super(view, rawSlot, click, -1);
        this.recipe = recipe;
    }

    public Recipe getRecipe() { return recipe; }
}
