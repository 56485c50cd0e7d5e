// Stand-in server: loads this plug-in as Paper does and drives it from a console; not a Minecraft server.
package standin.server;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Set;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/**
 * An inventory: setItem keeps a copy, getItem gives the stack it holds (changing it changes the
 * inventory, as in Paper), an empty slot is null.
 */
class InventoryImpl implements Inventory {

    private static final Set<Material> SINGLE = Set.of(Material.BOW, Material.CROSSBOW, Material.TRIDENT,
            Material.SHIELD, Material.ELYTRA, Material.FISHING_ROD, Material.MACE, Material.POTION,
            Material.SPLASH_POTION, Material.TOTEM_OF_UNDYING, Material.ENCHANTED_BOOK, Material.WATER_BUCKET,
            Material.LAVA_BUCKET, Material.MILK_BUCKET);

    private final InventoryHolder holder;
    final ItemStack[] items;
    final Component title;

    InventoryImpl(InventoryHolder holder, int size, Component title) {
        this.holder = holder;
        this.items = new ItemStack[size];
        this.title = title;
    }

    /** Tools, weapons, armour and a few others do not stack; pearls, eggs and buckets by 16. */
    static int maxStack(Material m) {
        String n = m.name();
        if (SINGLE.contains(m) || n.matches(".*_(SWORD|AXE|PICKAXE|SHOVEL|HOE|HELMET|CHESTPLATE|LEGGINGS|BOOTS)")) return 1;
        return m == Material.ENDER_PEARL || m == Material.EGG || m == Material.BUCKET ? 16 : 64;
    }

    /** The slots addItem fills, in order. */
    int storageSize() {
        return items.length;
    }

    @Override
    public int getSize() { return items.length; }

    @Override
    public ItemStack getItem(int index) { return items[index]; }

    @Override
    public void setItem(int index, ItemStack item) {
        items[index] = item == null || item.isEmpty() ? null : item.clone();
    }

    /** Tops up the stacks of the same item, then fills empty slots; returns what did not fit. */
    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... add) {
        HashMap<Integer, ItemStack> rest = new HashMap<>();
        for (int a = 0; a < add.length; a++) {
            ItemStack item = add[a].clone();
            int max = maxStack(item.getType());
            for (int i = 0; i < storageSize() && item.getAmount() > 0; i++) {
                if (items[i] != null && items[i].isSimilar(item) && items[i].getAmount() < max) {
                    int moved = Math.min(item.getAmount(), max - items[i].getAmount());
                    items[i].setAmount(items[i].getAmount() + moved);
                    item.setAmount(item.getAmount() - moved);
                }
            }
            for (int i = 0; i < storageSize() && item.getAmount() > 0; i++) {
                if (items[i] == null) {
                    items[i] = item.clone();
                    items[i].setAmount(Math.min(max, item.getAmount()));
                    item.setAmount(item.getAmount() - items[i].getAmount());
                }
            }
            if (item.getAmount() > 0) rest.put(a, item);
        }
        return rest;
    }

    @Override
    public ItemStack[] getStorageContents() { return Arrays.copyOf(items, storageSize()); }

    @Override
    public void clear() { Arrays.fill(items, null); }

    @Override
    public InventoryHolder getHolder() { return holder; }
}
