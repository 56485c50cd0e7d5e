// Stand-in server: loads this plug-in as Paper does and drives it from a console; not a Minecraft server.
package standin.server;

import net.kyori.adventure.text.Component;

import org.bukkit.command.ConsoleCommandSender;

/** The console: holds every permission; what it is sent prints as "[console] …". */
final class ConsoleSender implements ConsoleCommandSender {

    private final StandinServer server;

    ConsoleSender(StandinServer server) {
        this.server = server;
    }

    @Override
    public String getName() { return "CONSOLE"; }

    @Override
    public boolean hasPermission(String permission) { return true; }

    @Override
    public void sendMessage(Component message) {
        server.print("console", StandinServer.plain(message));
    }
}
