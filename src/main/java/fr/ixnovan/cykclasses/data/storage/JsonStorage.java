/*
 * Persists each player profile as pretty-printed UTF-8 JSON in a file named after its UUID, inside
 * a playerdata subfolder of the given data folder. Call init first so that save can write into an
 * existing folder. The load method returns null when no profile is stored, and otherwise
 * normalizes what it reads.
 */
package fr.ixnovan.cykclasses.data.storage;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import fr.ixnovan.cykclasses.data.PlayerProfile;

import java.io.File;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.UUID;

/** Stockage un-fichier-par-joueur. Écriture atomique via .tmp + déplacement. */
public final class JsonStorage implements Storage {

    /**
     * Package-private and static, so one Gson instance is shared; Gson instances are thread-safe.
     */
    static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private final File folder;

    public JsonStorage(File dataFolder) {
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
        File file = new File(folder, uuid + ".json");
        if (!file.exists()) return null;
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            PlayerProfile p = GSON.fromJson(reader, PlayerProfile.class);
            // Gson returns null for an empty file, which is treated the same as a missing profile.
            return p == null ? null : p.normalize();
        }
    }

    @Override
    public void save(PlayerProfile profile) throws Exception {
        File tmp = new File(folder, profile.getUuid() + ".json.tmp");
        try (Writer writer = Files.newBufferedWriter(tmp.toPath(), StandardCharsets.UTF_8)) {
            GSON.toJson(profile, writer);
        }
        // Readers see either the previous file or the complete new one. If the filesystem cannot
        // move atomically, this throws and the .tmp file is left behind.
        Files.move(tmp.toPath(), new File(folder, profile.getUuid() + ".json").toPath(),
                StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE);
    }

    @Override
    public void delete(UUID uuid) throws Exception {
        // A missing file is not an error, so deleting twice is harmless.
        Files.deleteIfExists(new File(folder, uuid + ".json").toPath());
    }

    @Override
    public void close() { }
}
