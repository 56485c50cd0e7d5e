/*
 * Stores each profile in its own file, playerdata/<uuid>.yml under the data folder, which init()
 * creates. load turns the YAML back into plain nested maps for PlayerProfile.fromMap, and save
 * writes the keys of PlayerProfile.toMap() to a .tmp file, then moves it over the real one. A
 * missing file loads as null, and delete accepts a missing file.
 */
package fr.ixnovan.cykclasses.data.storage;

import fr.ixnovan.cykclasses.data.PlayerProfile;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/** Stockage YAML un-fichier-par-joueur (par défaut). Écriture atomique via .tmp + déplacement. */
public final class YamlStorage implements Storage {

    private final File folder;

    public YamlStorage(File dataFolder) {
        this.folder = new File(dataFolder, "playerdata");
    }

    @Override
    public void init() {
        if (!folder.exists() && !folder.mkdirs()) {
            throw new IllegalStateException("Impossible de créer " + folder);
        }
    }

    @Override
    public PlayerProfile load(UUID uuid) throws Exception {
        File file = new File(folder, uuid + ".yml");
        if (!file.exists()) return null;
        // The UUID comes from the argument, not from the file's content.
        return PlayerProfile.fromMap(uuid, toMap(YamlConfiguration.loadConfiguration(file)));
    }

    /** Les sections imbriquées redeviennent des maps, clés entières (fromMap attend des Map). */
    private static Map<String, Object> toMap(ConfigurationSection section) {
        Map<String, Object> map = new LinkedHashMap<>(section.getValues(false));
        // getValues(false) gives only the top-level keys, so each nested section is converted in
        // turn: a section a holding b: 1 becomes the map {a={b=1}}.
        map.replaceAll((k, v) -> v instanceof ConfigurationSection s ? toMap(s) : v);
        return map;
    }

    @Override
    public void save(PlayerProfile profile) throws Exception {
        YamlConfiguration yaml = new YamlConfiguration();
        profile.toMap().forEach(yaml::set);
        File tmp = new File(folder, profile.getUuid() + ".yml.tmp");
        // Written to the .tmp first, so if this save throws, the previous .yml stays whole.
        yaml.save(tmp);
        // With ATOMIC_MOVE, the move either replaces the file in one step or throws, leaving the
        // .tmp behind.
        Files.move(tmp.toPath(), new File(folder, profile.getUuid() + ".yml").toPath(),
                StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE);
    }

    @Override
    public void delete(UUID uuid) throws Exception {
        Files.deleteIfExists(new File(folder, uuid + ".yml").toPath());
    }

    @Override
    public void close() { }
}
