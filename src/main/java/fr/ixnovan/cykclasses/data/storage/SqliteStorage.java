/*
 * Keeps each player profile as one row of a single SQLite table, keyed by the UUID as text and
 * holding the profile as JSON through the Gson instance shared with JsonStorage. init() must run
 * first: it creates the parent folder, opens the one connection that load, save and delete all
 * reuse, and creates the table if it is absent. load answers null when no row matches or the JSON
 * reads as null, and normalizes any profile it returns.
 */
package fr.ixnovan.cykclasses.data.storage;

import fr.ixnovan.cykclasses.data.PlayerProfile;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.UUID;

/** Stockage SQLite : une ligne par joueur, le profil en JSON (même format que JsonStorage). */
public final class SqliteStorage implements Storage {

    private final File file;
    /**
     * Set only by init(), and load, save and delete use it unchecked, so they need init() to have
     * run; close() alone allows it to be null.
     */
    private Connection connection;

    public SqliteStorage(File dataFolder, String fileName) {
        this.file = new File(dataFolder, fileName);
    }

    @Override
    public void init() throws Exception {
        File dir = file.getParentFile();
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IllegalStateException("Impossible de créer " + dir);
        }
        connection = DriverManager.getConnection("jdbc:sqlite:" + file.getAbsolutePath());
        try (PreparedStatement st = connection.prepareStatement(
                "CREATE TABLE IF NOT EXISTS profiles (uuid TEXT PRIMARY KEY, data TEXT NOT NULL)")) {
            st.executeUpdate();
        }
    }

    @Override
    public PlayerProfile load(UUID uuid) throws Exception {
        try (PreparedStatement st = connection.prepareStatement("SELECT data FROM profiles WHERE uuid = ?")) {
            st.setString(1, uuid.toString());
            try (ResultSet rs = st.executeQuery()) {
                // No row for this UUID gives null, the same answer as YamlStorage for a player
                // never saved.
                if (!rs.next()) return null;
                PlayerProfile p = JsonStorage.GSON.fromJson(rs.getString(1), PlayerProfile.class);
                return p == null ? null : p.normalize();
            }
        }
    }

    @Override
    public void save(PlayerProfile profile) throws Exception {
        try (PreparedStatement st = connection.prepareStatement(
                "INSERT OR REPLACE INTO profiles (uuid, data) VALUES (?, ?)")) {
            st.setString(1, profile.getUuid().toString());
            st.setString(2, JsonStorage.GSON.toJson(profile));
            st.executeUpdate();
        }
    }

    @Override
    public void delete(UUID uuid) throws Exception {
        try (PreparedStatement st = connection.prepareStatement("DELETE FROM profiles WHERE uuid = ?")) {
            st.setString(1, uuid.toString());
            st.executeUpdate();
        }
    }

    @Override
    public void close() {
        // Nothing to close when init() never ran or failed before connecting.
        if (connection == null) return;
        try {
            connection.close();
        } catch (SQLException ignored) {
            // Fermeture à l'arrêt : plus rien à sauver.
        }
    }
}
