// Stand-in for the Paper API (org.bukkit.inventory.ItemStack): only what this plug-in calls.
package org.bukkit.inventory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UncheckedIOException;
import java.util.Collection;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SimpleItemMeta;

public class ItemStack implements Cloneable {
    private final Material type;
    private int amount;
    /** Null while the item has the default meta of its type. */
    private ItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public static ItemStack empty() { return new ItemStack(Material.AIR, 0); }

    public Material getType() { return type; }
    public int getAmount() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }
    public boolean isEmpty() { return type.isAir() || amount <= 0; }
    public boolean hasItemMeta() { return meta != null; }

    /** A copy: changes show only once given back to setItemMeta. Null for air. */
    public ItemMeta getItemMeta() {
        return type.isAir() ? null : meta != null ? meta.clone() : SimpleItemMeta.of(type);
    }

    public boolean setItemMeta(ItemMeta itemMeta) {
        meta = itemMeta == null || itemMeta.equals(SimpleItemMeta.of(type)) ? null : itemMeta.clone();
        return true;
    }

    /** Same type and meta, whatever the amount. */
    public boolean isSimilar(ItemStack other) {
        return other != null && type == other.type && Objects.equals(meta, other.meta);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemStack other && amount == other.amount && isSimilar(other);
    }

    @Override
    public int hashCode() { return Objects.hash(type, amount, meta); }

    @Override
    public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            if (meta != null) copy.meta = meta.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Writes its own object-stream layout rather than Paper's NBT, so the bytes are readable only
     * by deserializeItemsFromBytes here; a null entry throws NullPointerException, where Paper
     * writes it as an empty item.
     */
    public static byte[] serializeItemsAsBytes(Collection<ItemStack> items) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeInt(items.size());
            for (ItemStack it : items) {
                out.writeUTF(it.type.name());
                out.writeInt(it.amount);
                out.writeBoolean(it.meta != null);
                if (it.meta != null) ((SimpleItemMeta) it.meta).write(out);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }

    public static ItemStack[] deserializeItemsFromBytes(byte[] data) {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data))) {
            ItemStack[] items = new ItemStack[in.readInt()];
            for (int i = 0; i < items.length; i++) {
                items[i] = new ItemStack(Material.valueOf(in.readUTF()), in.readInt());
                if (in.readBoolean()) items[i].meta = SimpleItemMeta.read(in, items[i].type);
            }
            return items;
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalArgumentException("Invalid item data", e);
        }
    }
}
