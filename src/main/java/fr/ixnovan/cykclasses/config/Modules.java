package fr.ixnovan.cykclasses.config;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * Interrupteurs des modules et des commandes (section {@code modules} de config.yml).
 * Une clé absente vaut « activé ».
 */
public final class Modules {

    private ConfigurationSection section;

    public void load(FileConfiguration config) {
        section = config.getConfigurationSection("modules");
    }

    private boolean on(String path) {
        return section == null || section.getBoolean(path, true);
    }

    public boolean races() { return on("races"); }

    public boolean traits() { return on("traits"); }

    public boolean weaknesses() { return on("weaknesses"); }

    public boolean jobs() { return on("jobs"); }

    public boolean kits() { return on("kits"); }

    public boolean attributes() { return on("attributes"); }

    public boolean skillTree() { return on("skill-tree"); }

    public boolean itemRestrictions() { return on("item-restrictions"); }

    public boolean gems() { return on("gems"); }

    /** Commande par son nom enregistré ({@code modules.commands.<nom>}). */
    public boolean commandEnabled(String name) {
        return on("commands." + name);
    }
}
