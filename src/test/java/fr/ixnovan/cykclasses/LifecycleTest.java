/*
 * Checks how the plugin starts, stops, reloads and migrates its files, driven through the console
 * helpers of ServerTest. Most tests stop the server, change the plugins/CykRPG data folder on
 * disk, then call start(true, true) on the same run folder. They then read the printed output, the
 * rewritten files and the loaded profile. Profile checks need a "join" after each restart, because
 * profile() looks up an online player.
 */
package fr.ixnovan.cykclasses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class LifecycleTest extends ServerTest {

    @Test
    void enableLogsCountsAndDisableSavesProfiles() {
        String out = player("alice", "guerrier");
        assertTrue(out.contains("5 classes, 10 sous-classes et 37 compétences chargées."), out);
        assertTrue(out.contains("Tu es désormais Guerrier"), out);
        // stop() returns what the shutdown printed, so the disable log can be asserted directly.
        String stop = server.stop();
        assertTrue(stop.contains("Disabling CykRPG"), stop);
        // Restarting on the same folder and rejoining loads alice back from storage, which proves
        // the class survived the shutdown.
        start(true, true);
        run("join alice");
        assertEquals("guerrier", profile("alice").getClassId());
    }

    @Test
    void loadMovesOldFolderOverAnEmptyDataFolder() {
        player("alice", "guerrier");
        server.stop();
        File old = new File(runDir, "plugins/CykClasses");
        // The mkdir only runs if the rename succeeded, leaving the old name full and the new data
        // folder empty.
        assertTrue(dataFile("").renameTo(old) && dataFile("").mkdir());
        start(true, true);
        String out = run("join alice");
        // The migration needs the new data folder to be empty; the move shows in the output of the
        // first player line after start.
        assertTrue(out.contains("Ancien dossier plugins/CykClasses renommé en plugins/CykRPG."), out);
        assertFalse(old.exists());
        assertEquals("guerrier", profile("alice").getClassId());
    }

    @Test
    void oldFolderIsLeftWhenTheDataFolderHasFiles() {
        // Stopping first keeps the running plugin from touching the old folder while it is
        // created; config.yml from the first start makes the data folder non-empty.
        server.stop();
        File old = new File(runDir, "plugins/CykClasses");
        assertTrue(old.mkdirs());
        start(true, true);
        String out = run("tick");
        assertTrue(out.contains("existent tous les deux : c'est CykRPG qui est utilisé"), out);
        assertTrue(old.isDirectory() && dataFile("config.yml").isFile());
    }

    @Test
    void oldChatTagIsReplacedAndMissingKeysComeBack() throws IOException {
        server.stop();
        // The whole config is replaced by a single chat tag, so every other key is missing when
        // the plugin starts.
        Files.writeString(dataFile("config.yml").toPath(), "chat:\n  class-tag: "
                + "\"<dark_gray>[</dark_gray><class> <gray><level></gray><dark_gray>]</dark_gray>\"\n");
        start(true, true);
        String out = player("alice", "guerrier") + run("chat alice salut");
        assertTrue(out.contains("[console] [Guerrier Niv. 1] <alice> salut"), out);
        // A default key that was absent from the written file is back on disk after start.
        assertTrue(Files.readString(dataFile("config.yml").toPath()).contains("cooldown-minutes: 60"));
    }

    @Test
    void customChatTagIsKept() throws IOException {
        server.stop();
        // A tag with another text must be left as written; <class> and <level> become "Guerrier"
        // and "1" with no brackets.
        Files.writeString(dataFile("config.yml").toPath(), "chat:\n  class-tag: \"<class> <level> :\"\n");
        start(true, true);
        String out = player("alice", "guerrier") + run("chat alice salut");
        assertTrue(out.contains("[console] Guerrier 1 : <alice> salut"), out);
    }

    @Test
    void perMobXpMapsHoldOnlyTheUsersEntries() throws IOException {
        server.stop();
        // Only two user entries are given, one per map, and neither names the skeleton or
        // RoiSquelette.
        Files.writeString(dataFile("config.yml").toPath(),
                "leveling:\n  mob-xp:\n    zombie: 3\nmythicmobs:\n  mob-xp:\n    AutreMob: 20\n");
        start(true, true);
        player("alice", "guerrier");
        // The three attacks on entity 2 target the skeleton spawned just before.
        run("close alice", "spawn skeleton", "attack alice 2", "attack alice 2", "attack alice 2");
        // (?s) lets .* cross line breaks, and greedy .* backtracks to the last '#', so output such
        // as "Spawned skeleton #3 ..." becomes "3".
        String boss = run("spawn skeleton mythic RoiSquelette 1").replaceAll("(?s).*#(\\d+).*", "$1");
        run("attack alice " + boss, "attack alice " + boss, "attack alice " + boss);
        // Neither the skeleton nor RoiSquelette has an entry left: default-mob-xp, twice.
        assertEquals(10, profile("alice").getXp(), 1e-9);
        String saved = Files.readString(dataFile("config.yml").toPath());
        // The saved file must hold no default entries merged into the user's per-mob maps.
        assertFalse(saved.contains("skeleton") || saved.contains("RoiSquelette"), saved);
    }

    @Test
    void reloadRereadsConfigAndMessages() throws IOException {
        player("alice", "guerrier");
        // Matching "enabled" together with the following line picks the one enabled key that sits
        // right above cooldown-minutes.
        edit("config.yml", "  enabled: true\n  cooldown-minutes", "  enabled: false\n  cooldown-minutes");
        edit("messages.yml", "La réinitialisation de classe est désactivée.", "Reset fermé.");
        edit("config.yml", "  skill-tree: true", "  skill-tree: false");
        // The edits only count after the console reload, which runs before alice's two commands.
        String out = run("console /classe reload", "alice /classe reset", "alice /arbre");
        assertTrue(out.contains("[console] [CykClasses] C'est fait.") && out.contains("[alice] [CykClasses] Reset fermé."), out);
        // endsWith makes the disabled skill-tree refusal the very last line printed.
        assertTrue(out.endsWith("[alice] [CykClasses] Cette fonction est désactivée.\n"), out);
        // The reset was refused by the reloaded config, so the class is still set.
        assertEquals("guerrier", profile("alice").getClassId());
    }
}
