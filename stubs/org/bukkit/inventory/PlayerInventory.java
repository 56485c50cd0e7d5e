// Stand-in for the Paper API (org.bukkit.inventory.PlayerInventory): only what this plug-in calls.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

public interface PlayerInventory extends Inventory {
    ItemStack getItemInMainHand();
    void setItemInMainHand(ItemStack item);
    ItemStack getItemInOffHand();
    ItemStack getHelmet();
    ItemStack getChestplate();
    ItemStack getLeggings();
    ItemStack getBoots();
    ItemStack[] getArmorContents();
    int getHeldItemSlot();
    void setHeldItemSlot(int slot);
    ItemStack getItem(EquipmentSlot slot);
    void setItem(EquipmentSlot slot, ItemStack item);
    @Override
    HumanEntity getHolder();
}
