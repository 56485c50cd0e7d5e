package fr.ixnovan.cykclasses;

import fr.ixnovan.cykclasses.data.PlayerProfile;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.server.StandinServer;

/** Starts the stand-in server with the plug-in in a fresh folder, as the console does, and drives it by console lines. */
abstract class ServerTest {

    @TempDir
    File runDir;
    StandinServer server;

    @BeforeEach
    void startServer() {
        start(true, true);
    }

    @AfterEach
    void stopServer() {
        if (server.running()) server.stop();
    }

    /** (Re)starts the server on the same folder, with or without the MythicMobs and PlaceholderAPI stand-ins. */
    void start(boolean mythic, boolean papi) {
        if (server != null && server.running()) server.stop();
        server = StandinServer.start(runDir, mythic, papi);
    }

    /** Runs the console lines; returns all they printed. */
    String run(String... lines) {
        StringBuilder out = new StringBuilder();
        for (String line : lines) out.append(server.run(line));
        return out.toString();
    }

    /** A player who joined and was given the class by the admin command. */
    String player(String name, String classId) {
        return run("join " + name, "console /classe definir " + name + " " + classId, "tick 2");
    }

    CykClasses plugin() {
        return CykClasses.instance();
    }

    Player online(String name) {
        return Bukkit.getPlayerExact(name);
    }

    PlayerProfile profile(String name) {
        return plugin().profiles().get(online(name));
    }

    File dataFile(String path) {
        return new File(runDir, "plugins/CykRPG/" + path);
    }

    /** Replaces a text that the data folder's file must hold (the change counts at the next start or reload). */
    void edit(String path, String from, String to) throws IOException {
        String text = Files.readString(dataFile(path).toPath());
        assertTrue(text.contains(from), text);
        Files.writeString(dataFile(path).toPath(), text.replace(from, to));
    }
}
