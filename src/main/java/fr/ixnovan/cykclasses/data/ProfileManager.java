/*
 * Keeps the in-memory profiles of loaded players and runs every storage read, write and delete on
 * one daemon I/O thread, so storage calls never overlap and run in submission order. init picks
 * the backend from the config and schedules a periodic saveDirty; loadBlocking fetches a profile,
 * put caches it, saveAsync and unload write snapshots, and shutdown flushes everything before
 * closing storage. Each save works on a toMap/fromMap copy taken on the calling thread, so the I/O
 * thread writes a separate object from the live profile.
 */
package fr.ixnovan.cykclasses.data;

import fr.ixnovan.cykclasses.CykClasses;
import fr.ixnovan.cykclasses.data.storage.JsonStorage;
import fr.ixnovan.cykclasses.data.storage.SqliteStorage;
import fr.ixnovan.cykclasses.data.storage.Storage;
import fr.ixnovan.cykclasses.data.storage.YamlStorage;

import java.util.Collection;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

/**
 * Cache des profils joueurs + I/O asynchrone.
 *
 * La sauvegarde périodique copie les profils dirty et les envoie sur un
 * executor single-thread.
 */
public final class ProfileManager {

    private final CykClasses plugin;
    private final Map<UUID, PlayerProfile> profiles = new ConcurrentHashMap<>();
    /**
     * One thread keeps reads and writes in queue order, so a save queued before a load of the same
     * player finishes first; the daemon flag keeps it from holding the JVM open.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "CykClasses-IO");
        t.setDaemon(true);
        return t;
    });
    private Storage storage;
    private BukkitTask autosave;

    public ProfileManager(CykClasses plugin) {
        this.plugin = plugin;
    }

    /** Initialise le stockage choisi dans la config (YAML / JSON / SQLITE). */
    public void init() throws Exception {
        // The type is compared in upper case; any value other than the JSON and SQLite names falls
        // back to YAML.
        String type = plugin.getConfig().getString("storage.type", "YAML").toUpperCase(Locale.ROOT);
        this.storage = switch (type) {
            case "JSON" -> new JsonStorage(plugin.getDataFolder());
            case "SQLITE", "SQL", "DATABASE" -> new SqliteStorage(plugin.getDataFolder(),
                    plugin.getConfig().getString("storage.sqlite-file", "data.db"));
            default -> new YamlStorage(plugin.getDataFolder());
        };
        storage.init();
        plugin.getLogger().info("Stockage des joueurs : " + type);

        // Seconds from config, at least 30, converted to ticks at 20 per second; the default 300
        // gives 6000 ticks, and a configured 10 becomes 600.
        long interval = Math.max(30, plugin.getConfig().getLong("storage.autosave-interval", 300)) * 20L;
        // runTaskTimer runs saveDirty on the server thread; only the writes themselves go to the
        // I/O thread.
        autosave = Bukkit.getScheduler().runTaskTimer(plugin, this::saveDirty, interval, interval);
    }

    /** Chargement bloquant via l'executor I/O (attente de 10 s au plus). */
    public PlayerProfile loadBlocking(UUID uuid) {
        try {
            // Blocks the caller for up to 10 s; a missing record yields a blank profile, while a
            // storage error or timeout returns null, and the result is not cached until put is
            // called.
            return io.submit(() -> {
                PlayerProfile p = storage.load(uuid);
                return p == null ? new PlayerProfile(uuid) : p;
            }).get(10, TimeUnit.SECONDS);
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, "Chargement impossible du profil " + uuid, e);
            return null;
        }
    }

    public void put(PlayerProfile profile) {
        profiles.put(profile.getUuid(), profile);
    }

    /** Créera un profil vierge si besoin. */
    public PlayerProfile get(Player player) {
        // Creates and caches a blank profile when none is loaded, without reading storage.
        return profiles.computeIfAbsent(player.getUniqueId(), PlayerProfile::new);
    }

    public PlayerProfile getIfLoaded(UUID uuid) {
        return profiles.get(uuid);
    }

    public Collection<PlayerProfile> online() {
        // Live view of the cache, not a copy.
        return profiles.values();
    }

    /** Sauvegarde asynchrone d'un profil (snapshot thread-safe). */
    public void saveAsync(PlayerProfile profile) {
        // The snapshot is taken before the flag is cleared, so any change made afterwards marks
        // the profile dirty again for the next save; a failed write is only logged.
        PlayerProfile snapshot = PlayerProfile.fromMap(profile.getUuid(), profile.toMap());
        profile.clearDirty();
        io.execute(() -> {
            try {
                storage.save(snapshot);
            } catch (Exception e) {
                plugin.getLogger().log(Level.SEVERE, "Sauvegarde impossible du profil " + snapshot.getUuid(), e);
            }
        });
    }

    public void unload(UUID uuid) {
        // Removed from the cache before saving, so a later get creates a fresh profile instead of
        // reusing this one.
        PlayerProfile p = profiles.remove(uuid);
        if (p != null) {
            saveAsync(p);
        }
    }

    public void deleteAsync(UUID uuid) {
        io.execute(() -> {
            try {
                storage.delete(uuid);
            } catch (Exception e) {
                plugin.getLogger().log(Level.WARNING, "Suppression impossible du profil " + uuid, e);
            }
        });
    }

    private void saveDirty() {
        for (PlayerProfile p : profiles.values()) {
            if (p.isDirty()) {
                saveAsync(p);
            }
        }
    }

    /** Shutdown bloquant : sauvegarde tout et attend la fin des écritures (15 s au plus). */
    public void shutdown() {
        // Cancelled first so no autosave runs during the final flush.
        if (autosave != null) {
            autosave.cancel();
        }
        // Saves every cached profile, dirty or not.
        for (PlayerProfile p : profiles.values()) {
            saveAsync(p);
        }
        // Saves already queued still run, while new tasks are rejected from here on.
        io.shutdown();
        try {
            if (!io.awaitTermination(15, TimeUnit.SECONDS)) {
                plugin.getLogger().warning("Certaines sauvegardes n'ont pas pu se terminer à temps.");
            }
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
        if (storage != null) {
            // Closed only after the wait for the queued writes.
            storage.close();
        }
    }
}
