// Stand-in server: loads this plug-in as Paper does and drives it from a console; not a Minecraft server.
package standin.server;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/** Slots 0-8 the hotbar, 9-35 the rest, 36-39 boots, leggings, chestplate, helmet, 40 the off hand. */
final class PlayerInventoryImpl extends InventoryImpl implements PlayerInventory {

    int held;

    PlayerInventoryImpl(PlayerImpl player) {
        super(player, 41, Component.text("Inventory"));
    }

    static int index(EquipmentSlot slot, int held) {
        return switch (slot) {
            case HAND -> held;
            case FEET -> 36;
            case LEGS -> 37;
            case CHEST -> 38;
            case HEAD -> 39;
            case OFF_HAND -> 40;
        };
    }

    /** The slot a piece of armour (or a shield) is worn in, or null. */
    static EquipmentSlot armourSlot(Material m) {
        String n = m.name();
        if (n.endsWith("_HELMET")) return EquipmentSlot.HEAD;
        if (n.endsWith("_CHESTPLATE") || m == Material.ELYTRA) return EquipmentSlot.CHEST;
        if (n.endsWith("_LEGGINGS")) return EquipmentSlot.LEGS;
        if (n.endsWith("_BOOTS")) return EquipmentSlot.FEET;
        return m == Material.SHIELD ? EquipmentSlot.OFF_HAND : null;
    }

    @Override
    int storageSize() { return 36; }

    /** Air for an empty slot, never null. */
    @Override
    public ItemStack getItem(EquipmentSlot slot) {
        ItemStack it = getItem(index(slot, held));
        return it != null ? it : ItemStack.empty();
    }

    @Override
    public void setItem(EquipmentSlot slot, ItemStack item) { setItem(index(slot, held), item); }

    @Override
    public ItemStack getItemInMainHand() { return getItem(EquipmentSlot.HAND); }

    @Override
    public void setItemInMainHand(ItemStack item) { setItem(EquipmentSlot.HAND, item); }

    @Override
    public ItemStack getItemInOffHand() { return getItem(EquipmentSlot.OFF_HAND); }

    @Override
    public ItemStack getHelmet() { return getItem(39); }

    @Override
    public ItemStack getChestplate() { return getItem(38); }

    @Override
    public ItemStack getLeggings() { return getItem(37); }

    @Override
    public ItemStack getBoots() { return getItem(36); }

    @Override
    public ItemStack[] getArmorContents() { return new ItemStack[] {getItem(36), getItem(37), getItem(38), getItem(39)}; }

    @Override
    public int getHeldItemSlot() { return held; }

    @Override
    public void setHeldItemSlot(int slot) { held = slot; }

    @Override
    public PlayerImpl getHolder() { return (PlayerImpl) super.getHolder(); }
}
