package fr.ixnovan.cykclasses.config;

import fr.ixnovan.cykclasses.CykClasses;
import fr.ixnovan.cykclasses.data.PlayerProfile;
import fr.ixnovan.cykclasses.model.RpgClass;
import fr.ixnovan.cykclasses.model.SkillDefinition;

import java.io.File;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/** Classes et sous-classes de classes.yml, rechargeables à chaud. */
public final class ClassRegistry {

    private final CykClasses plugin;
    private final Map<String, RpgClass> base = new LinkedHashMap<>();
    /** Classes de base et sous-classes, par id. */
    private final Map<String, RpgClass> all = new LinkedHashMap<>();

    public ClassRegistry(CykClasses plugin) {
        this.plugin = plugin;
    }

    /** Charge (ou recharge) classes.yml. */
    public void load() {
        base.clear();
        all.clear();
        File file = new File(plugin.getDataFolder(), "classes.yml");
        if (!file.exists()) plugin.saveResource("classes.yml", false);
        ConfigurationSection root = YamlConfiguration.loadConfiguration(file).getConfigurationSection("classes");
        if (root == null) return;
        for (String id : root.getKeys(false)) {
            ConfigurationSection s = root.getConfigurationSection(id);
            if (s == null) continue;
            RpgClass rc = RpgClass.load(id, s, null, plugin.getLogger());
            base.put(rc.id, rc);
            all.put(rc.id, rc);
            all.putAll(rc.subclasses());
        }
        // A type with no executor would fail silently at cast time, so it is reported once here.
        for (RpgClass rc : all.values()) {
            for (SkillDefinition def : rc.ownSkills().values()) {
                if (!plugin.skills().hasType(def.type)) {
                    plugin.getLogger().warning("classes.yml : type de compétence inconnu « " + def.type
                            + " » (" + rc.id + "/" + def.id + ")");
                }
            }
        }
    }

    /** Classes de base, dans l'ordre du fichier. */
    public Collection<RpgClass> baseClasses() {
        return base.values();
    }

    /** Classes de base et sous-classes. */
    public Collection<RpgClass> all() {
        return all.values();
    }

    /** Nombre de compétences définies, chaque sous-classe ne comptant que les siennes. */
    public int skillCount() {
        return all.values().stream().mapToInt(rc -> rc.ownSkills().size()).sum();
    }

    /** Classe de base ou sous-classe, null pour un id null ou inconnu. */
    public RpgClass get(String id) {
        return id == null ? null : all.get(id.toLowerCase(Locale.ROOT));
    }

    /** La sous-classe du joueur si elle existe, sinon sa classe de base ; null sans profil ni classe. */
    public RpgClass effective(PlayerProfile profile) {
        if (profile == null) return null;
        RpgClass sub = get(profile.getSubclassId());
        return sub != null ? sub : get(profile.getClassId());
    }
}
