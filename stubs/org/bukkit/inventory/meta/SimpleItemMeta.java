// Stand-in for the Paper API (org.bukkit.inventory.meta.ItemMeta): the one working item meta, behind ItemStack.
package org.bukkit.inventory.meta;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.Registry;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.meta.components.CustomModelDataComponent;
import org.bukkit.inventory.meta.components.UseCooldownComponent;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public class SimpleItemMeta implements ItemMeta {
    /**
     * Only these five container types survive write and read; a value of any other type makes
     * write throw, while Paper's serialized items keep every type the container holds.
     */
    private static final List<PersistentDataType<?, ?>> PDC_TYPES = List.of(PersistentDataType.BYTE,
            PersistentDataType.INTEGER, PersistentDataType.DOUBLE, PersistentDataType.STRING, PersistentDataType.BYTE_ARRAY);
    private static final MiniMessage MM = MiniMessage.miniMessage();

    private Component displayName;
    private List<Component> lore;
    private PersistentDataContainer pdc = new PersistentDataContainer();
    private Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
    private boolean unbreakable;
    private EnumSet<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
    private NamespacedKey itemModel;
    private Boolean glint;
    private Integer maxStackSize;
    private List<Float> modelFloats = List.of();
    /** Null: no use-cooldown component. */
    private Float cooldownSeconds;
    private NamespacedKey cooldownGroup;

    SimpleItemMeta() {}

    /** The default meta of an item type. */
    public static SimpleItemMeta of(Material type) {
        // Only player heads get a special meta here; Bukkit gives many item types their own meta
        // class, such as potions, written books and leather armour.
        return type == Material.PLAYER_HEAD ? new Skull() : new SimpleItemMeta();
    }

    @Override
    public boolean hasDisplayName() { return displayName != null; }
    @Override
    public Component displayName() { return displayName; }
    @Override
    public void displayName(Component name) { displayName = name; }
    @Override
    public boolean hasLore() { return lore != null; }
    @Override
    public List<Component> lore() { return lore == null ? null : new ArrayList<>(lore); }
    @Override
    public void lore(List<? extends Component> lore) { this.lore = lore == null || lore.isEmpty() ? null : List.copyOf(lore); }

    @Override
    public boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction) {
        // Ignores both the restriction flag and the level's range, so any level is stored; Bukkit
        // refuses a level outside the enchantment's start-to-max range unless the flag is true,
        // returning false. Gives true when the level is new or changed: re-adding level 2 over
        // level 2 gives false.
        return !Objects.equals(enchants.put(enchantment, level), level);
    }

    @Override
    public void setUnbreakable(boolean unbreakable) { this.unbreakable = unbreakable; }
    @Override
    public void addItemFlags(ItemFlag... itemFlags) { Collections.addAll(flags, itemFlags); }
    @Override
    public void setItemModel(NamespacedKey model) { itemModel = model; }
    @Override
    public void setEnchantmentGlintOverride(Boolean override) { glint = override; }
    /**
     * No range check here; Bukkit throws IllegalArgumentException for a size outside 1 to 99.
     */
    @Override
    public void setMaxStackSize(Integer max) { maxStackSize = max; }
    /**
     * Keeps only the float list; Bukkit's component also carries flags, strings and colors.
     */
    @Override
    public CustomModelDataComponent getCustomModelDataComponent() { return new ModelData(modelFloats); }
    @Override
    public void setCustomModelDataComponent(CustomModelDataComponent component) { modelFloats = List.copyOf(component.getFloats()); }
    @Override
    public UseCooldownComponent getUseCooldown() { return new UseCooldown(cooldownSeconds == null ? 0f : cooldownSeconds, cooldownGroup); }

    @Override
    public void setUseCooldown(UseCooldownComponent component) {
        cooldownSeconds = component == null ? null : component.getCooldownSeconds();
        cooldownGroup = component == null ? null : component.getCooldownGroup();
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() { return pdc; }

    @Override
    public SimpleItemMeta clone() {
        try {
            SimpleItemMeta copy = (SimpleItemMeta) super.clone();
            copy.pdc = new PersistentDataContainer();
            pdc.copyTo(copy.pdc, true);
            copy.enchants = new LinkedHashMap<>(enchants);
            copy.flags = flags.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SimpleItemMeta m && m.getClass() == getClass() && Objects.equals(displayName, m.displayName)
                && Objects.equals(lore, m.lore) && pdc.equals(m.pdc) && enchants.equals(m.enchants)
                && unbreakable == m.unbreakable && flags.equals(m.flags) && Objects.equals(itemModel, m.itemModel)
                && Objects.equals(glint, m.glint) && Objects.equals(maxStackSize, m.maxStackSize)
                && modelFloats.equals(m.modelFloats) && Objects.equals(cooldownSeconds, m.cooldownSeconds)
                && Objects.equals(cooldownGroup, m.cooldownGroup);
    }

    @Override
    public int hashCode() {
        return Objects.hash(displayName, lore, pdc, enchants, unbreakable, flags, itemModel, glint, maxStackSize,
                modelFloats, cooldownSeconds, cooldownGroup);
    }

    /** Components go as MiniMessage, keys as "namespace:key". */
    public void write(ObjectOutputStream out) throws IOException {
        out.writeObject(displayName == null ? null : MM.serialize(displayName));
        out.writeObject(lore == null ? null : lore.stream().map(MM::serialize).toList());
        Map<String, Object> data = new LinkedHashMap<>();
        for (NamespacedKey k : pdc.getKeys()) {
            data.put(k.asString(), PDC_TYPES.stream().filter(t -> pdc.has(k, t)).findFirst().map(t -> (Object) pdc.get(k, t)).orElseThrow());
        }
        out.writeObject(data);
        Map<String, Integer> levels = new LinkedHashMap<>();
        enchants.forEach((e, level) -> levels.put(e.getKey().asString(), level));
        out.writeObject(levels);
        out.writeBoolean(unbreakable);
        out.writeObject(flags);
        out.writeObject(itemModel == null ? null : itemModel.asString());
        out.writeObject(glint);
        out.writeObject(maxStackSize);
        out.writeObject(modelFloats);
        out.writeObject(cooldownSeconds);
        out.writeObject(cooldownGroup == null ? null : cooldownGroup.asString());
        out.writeObject(this instanceof Skull s ? s.owner : null);
    }

    @SuppressWarnings("unchecked")
    public static SimpleItemMeta read(ObjectInputStream in, Material type) throws IOException, ClassNotFoundException {
        SimpleItemMeta m = of(type);
        String name = (String) in.readObject();
        m.displayName = name == null ? null : MM.deserialize(name);
        List<String> lore = (List<String>) in.readObject();
        m.lore = lore == null ? null : lore.stream().map(s -> MM.deserialize(s)).toList();
        ((Map<String, Object>) in.readObject()).forEach((k, v) -> m.pdc.set(NamespacedKey.fromString(k),
                (PersistentDataType<Object, Object>) PDC_TYPES.stream().filter(t -> t.getPrimitiveType().isInstance(v)).findFirst().orElseThrow(), v));
        ((Map<String, Integer>) in.readObject()).forEach((k, level) -> m.enchants.put(Registry.ENCHANTMENT.get(NamespacedKey.fromString(k)), level));
        m.unbreakable = in.readBoolean();
        m.flags = (EnumSet<ItemFlag>) in.readObject();
        String model = (String) in.readObject();
        m.itemModel = model == null ? null : NamespacedKey.fromString(model);
        m.glint = (Boolean) in.readObject();
        m.maxStackSize = (Integer) in.readObject();
        m.modelFloats = (List<Float>) in.readObject();
        m.cooldownSeconds = (Float) in.readObject();
        String group = (String) in.readObject();
        m.cooldownGroup = group == null ? null : NamespacedKey.fromString(group);
        UUID owner = (UUID) in.readObject();
        if (m instanceof Skull s) s.owner = owner;
        return m;
    }

    public static final class Skull extends SimpleItemMeta implements SkullMeta {
        private UUID owner;

        /**
         * Keeps only the player's UUID; Bukkit stores a profile that holds the name as well.
         */
        @Override
        public boolean setOwningPlayer(OfflinePlayer player) {
            owner = player == null ? null : player.getUniqueId();
            return true;
        }

        @Override
        public boolean equals(Object o) { return super.equals(o) && Objects.equals(owner, ((Skull) o).owner); }

        @Override
        public int hashCode() { return super.hashCode(); }
    }

    private static final class ModelData implements CustomModelDataComponent {
        private List<Float> floats;

        ModelData(List<Float> floats) { this.floats = floats; }

        @Override
        public List<Float> getFloats() { return floats; }
        @Override
        public void setFloats(List<Float> floats) { this.floats = List.copyOf(floats); }
    }

    private static final class UseCooldown implements UseCooldownComponent {
        private float seconds;
        private NamespacedKey group;

        UseCooldown(float seconds, NamespacedKey group) {
            this.seconds = seconds;
            this.group = group;
        }

        @Override
        public float getCooldownSeconds() { return seconds; }
        @Override
        public void setCooldownSeconds(float seconds) { this.seconds = seconds; }
        @Override
        public NamespacedKey getCooldownGroup() { return group; }
        @Override
        public void setCooldownGroup(NamespacedKey group) { this.group = group; }
    }
}
