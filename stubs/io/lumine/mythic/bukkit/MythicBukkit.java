// Stand-in for the MythicMobs API (io.lumine.mythic.bukkit.MythicBukkit): only what this plug-in calls.
package io.lumine.mythic.bukkit;

import io.lumine.mythic.core.mobs.ActiveMob;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The MythicMobs plug-in: item, mob and skill definitions read from mythic.yml in its data
 * folder (a plain default is written when absent), and the mobs registered as active.
 */
public final class MythicBukkit extends JavaPlugin {

    private static MythicBukkit instance;

    private final MobManager mobs = new MobManager();
    private final ItemManager items = new ItemManager();
    private final APIHelper api = new APIHelper();
    private final Map<String, String> mobNames = new HashMap<>();
    private final Map<String, Material> itemMaterials = new HashMap<>();
    private final Map<String, String> itemNames = new HashMap<>();
    private final Set<String> skills = new HashSet<>();
    private NamespacedKey typeKey;

    public static MythicBukkit inst() { return instance; }

    @Override
    public void onEnable() {
        File file = new File(getDataFolder(), "mythic.yml");
        if (!file.exists()) {
            YamlConfiguration def = new YamlConfiguration();
            def.set("mobs.RoiSquelette.name", "Roi squelette");
            def.set("items.baton_foudre.material", "STICK");
            def.set("items.baton_foudre.name", "Bâton de foudre");
            def.set("skills", List.of("AppelSylvestre"));
            try {
                def.save(file);
            } catch (IOException e) {
                throw new IllegalStateException("Cannot write " + file, e);
            }
        }
        YamlConfiguration yml = YamlConfiguration.loadConfiguration(file);
        ConfigurationSection m = yml.getConfigurationSection("mobs");
        if (m != null) for (String id : m.getKeys(false)) mobNames.put(id, m.getString(id + ".name"));
        ConfigurationSection i = yml.getConfigurationSection("items");
        if (i != null) for (String id : i.getKeys(false)) {
            Material mat = Material.matchMaterial(i.getString(id + ".material", ""));
            if (mat == null) { getLogger().warning("Unknown material for item " + id); continue; }
            itemMaterials.put(id, mat);
            itemNames.put(id, i.getString(id + ".name"));
        }
        skills.addAll(yml.getStringList("skills"));
        typeKey = new NamespacedKey(this, "type");
        instance = this;
        getLogger().info(itemMaterials.size() + " items, " + mobNames.size() + " mobs, " + skills.size() + " skills loaded.");
    }

    @Override
    public void onDisable() {
        instance = null;
    }

    public MobManager getMobManager() { return mobs; }

    public ItemManager getItemManager() { return items; }

    public APIHelper getAPIHelper() { return api; }

    /** The mobs spawned as MythicMobs mobs, by entity UUID. */
    public final class MobManager {

        private final Map<UUID, ActiveMob> active = new HashMap<>();

        public Optional<ActiveMob> getActiveMob(UUID uuid) {
            return Optional.ofNullable(active.get(uuid));
        }

        /** Makes a spawned entity an active mob of this type and level (the server's spawn command). */
        public ActiveMob register(Entity entity, String type, double level) {
            ActiveMob mob = new ActiveMob(type, level, mobNames.get(type));
            active.put(entity.getUniqueId(), mob);
            return mob;
        }
    }

    /** The items defined in mythic.yml; each stack carries its id in its persistent data. */
    public final class ItemManager {

        /** Null for an unknown id. */
        public ItemStack getItemStack(String id) {
            Material mat = itemMaterials.get(id);
            if (mat == null) return null;
            ItemStack item = new ItemStack(mat);
            ItemMeta meta = item.getItemMeta();
            if (itemNames.get(id) != null) meta.displayName(Component.text(itemNames.get(id)));
            meta.getPersistentDataContainer().set(typeKey, PersistentDataType.STRING, id);
            item.setItemMeta(meta);
            return item;
        }

        /** The id of a MythicMobs item, null for any other item. */
        public String getMythicTypeFromItem(ItemStack item) {
            if (item == null || !item.hasItemMeta()) return null;
            return item.getItemMeta().getPersistentDataContainer().get(typeKey, PersistentDataType.STRING);
        }
    }

    /** Runs the skills named in mythic.yml. */
    public final class APIHelper {

        /** False for an unknown skill. */
        public boolean castSkill(Entity caster, String skill, float power) {
            if (!skills.contains(skill)) return false;
            getLogger().info("Skill " + skill + " cast by " + caster.getName() + " (power " + power + ")");
            return true;
        }
    }
}
