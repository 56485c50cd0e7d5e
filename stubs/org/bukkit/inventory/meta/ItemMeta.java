// Stand-in for the Paper API (org.bukkit.inventory.meta.ItemMeta): only what this plug-in calls.
package org.bukkit.inventory.meta;

import java.util.List;

import net.kyori.adventure.text.Component;
import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.meta.components.CustomModelDataComponent;
import org.bukkit.inventory.meta.components.UseCooldownComponent;
import org.bukkit.persistence.PersistentDataHolder;

public interface ItemMeta extends PersistentDataHolder, Cloneable {
    boolean hasDisplayName();
    Component displayName();
    void displayName(Component name);
    boolean hasLore();
    List<Component> lore();
    void lore(List<? extends Component> lore);
    boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction);
    void setUnbreakable(boolean unbreakable);
    void addItemFlags(ItemFlag... flags);
    void setItemModel(NamespacedKey model);
    void setEnchantmentGlintOverride(Boolean override);
    void setMaxStackSize(Integer max);
    CustomModelDataComponent getCustomModelDataComponent();
    void setCustomModelDataComponent(CustomModelDataComponent component);
    UseCooldownComponent getUseCooldown();
    void setUseCooldown(UseCooldownComponent component);
    ItemMeta clone();
}
