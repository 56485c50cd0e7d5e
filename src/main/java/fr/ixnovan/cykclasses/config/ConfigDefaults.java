package fr.ixnovan.cykclasses.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import org.bukkit.configuration.Configuration;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Complète un fichier de configuration avec les clés par défaut qui lui manquent.
 */
public final class ConfigDefaults {

    private ConfigDefaults() {}

    /**
     * Ajoute à {@code target} chaque clé de {@code defaults} qu'il n'a pas. Une section listée dans
     * {@code partial} n'est reprise des défauts que si elle manque entièrement : présente, elle
     * reste telle que l'utilisateur l'a écrite. Rend vrai si une clé a été ajoutée.
     */
    public static boolean fill(Configuration target, Configuration defaults, Set<String> partial) {
        boolean changed = false;
        // Read before filling, so a section missing entirely is taken whole, not just its first key.
        Set<String> present = new HashSet<>(partial);
        present.removeIf(p -> !target.isSet(p));
        for (String key : defaults.getKeys(true)) {
            Object value = defaults.get(key);
            if (value instanceof ConfigurationSection || target.isSet(key)) continue;
            if (present.stream().anyMatch(p -> key.startsWith(p + "."))) continue;
            target.set(key, value);
            changed = true;
        }
        return changed;
    }

    /**
     * Complète {@code target} avec la ressource {@code resource} du plugin, puis l'enregistre
     * dans le dossier de données si des clés ont été ajoutées.
     */
    public static void fill(JavaPlugin plugin, YamlConfiguration target, String resource, Set<String> partial) {
        InputStream in = plugin.getResource(resource);
        if (in == null) return;
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            if (fill(target, YamlConfiguration.loadConfiguration(reader), partial)) {
                target.save(new File(plugin.getDataFolder(), resource));
            }
        } catch (IOException e) {
            plugin.getLogger().warning("Impossible de compléter " + resource + " : " + e.getMessage());
        }
    }
}
