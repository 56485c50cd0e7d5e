/*
 * Tests the profile storage backends. It checks a round trip across a restart for YAML, JSON and
 * SQLite, a corrupt profile file that must kick the player without being overwritten, and a
 * storage that cannot open, which disables the whole plugin. storage() switches the backend in
 * config.yml and restarts before each scenario.
 */
package fr.ixnovan.cykclasses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.ixnovan.cykclasses.data.PlayerProfile;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class StorageTest extends ServerTest {

    /**
     * Rewrites the storage type and the database file name in the current config, then restarts so
     * they apply.
     */
    private void storage(String type, String file) throws IOException {
        File config = dataFile("config.yml");
        Files.writeString(config.toPath(), Files.readString(config.toPath())
                .replace("type: YAML", "type: " + type).replace("data.db", file));
        start(true, true);
    }

    @ParameterizedTest
    @CsvSource({"YAML, playerdata/%s.yml", "JSON, playerdata/%s.json", "SQLITE, data.db"})
    void eachStorageKeepsTheProfileAcrossARestart(String type, String file) throws IOException {
        // data.db is kept as the database name for every type; the file column is only the path
        // expected on disk, with %s for the UUID.
        storage(type, "data.db");
        run("join alice", "console /classe definir alice berserker", "console /classe niveau alice 7",
                "console /classe xp alice 42", "console /classe points alice competence 2");
        String id = online("alice").getUniqueId().toString();
        server.stop();
        // The profile file or database must exist once the server has stopped.
        assertTrue(dataFile(file.formatted(id)).isFile(), file);
        start(true, true);
        run("join alice");
        PlayerProfile p = profile("alice");
        // The list mixes Integer and Double values, so 42.0 must be a double to equal getXp's
        // boxed result.
        assertEquals(List.of("guerrier", "berserker", 7, 42.0, 2), List.of(p.getClassId(), p.getSubclassId(),
                p.getLevel(), p.getXp(), p.getBonusSkillPoints()));
    }

    @Test
    void unreadableProfileKicksInsteadOfStartingBlank() throws IOException {
        storage("JSON", "data.db");
        player("alice", "guerrier");
        File file = dataFile("playerdata/" + online("alice").getUniqueId() + ".json");
        server.stop();
        // The profile file is overwritten with text that is not valid JSON before the restart.
        Files.writeString(file.toPath(), "{ pas du json");
        start(true, true);
        String out = run("join alice", "tick");
        assertTrue(out.contains("impossible de charger tes données"), out);
        // alice was kicked, so she is no longer online.
        assertNull(online("alice"));
        // The unreadable file is left as it was, not replaced by a blank profile.
        assertEquals("{ pas du json", Files.readString(file.toPath()));
    }

    @Test
    void storageThatCannotOpenDisablesThePlugin() throws IOException {
        // Pointing SQLite at the playerdata path makes opening the storage fail.
        storage("SQLITE", "playerdata");
        String out = run("join alice", "alice /classe");
        assertTrue(out.contains("SEVERE Impossible d'initialiser le stockage, désactivation du plugin."), out);
        assertTrue(out.contains("Disabling CykRPG") && out.contains("[alice] Unknown command: /classe"), out);
        // Two parts after the split means "SEVERE" was printed exactly once.
        assertEquals(2, out.split("SEVERE").length, out);
    }
}
