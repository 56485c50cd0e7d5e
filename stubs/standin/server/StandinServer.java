// Stand-in server: loads this plug-in as Paper does and drives it from a console; not a Minecraft server.
package standin.server;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TranslatableComponent;
import net.kyori.adventure.text.flattener.ComponentFlattener;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.scoreboard.ScoreboardManager;

/**
 * The server: one world, the players who joined (kept after they quit, as their saved data),
 * the plug-ins, the scheduler and the console. Time moves only by ticks; everything a player
 * would see is printed as plain text lines "[who] text".
 */
public final class StandinServer implements Server {

    final File runDir;
    final WorldImpl world = new WorldImpl(this);
    final Scheduler scheduler = new Scheduler(this);
    final Plugins plugins = new Plugins(this);
    final ConsoleSender console = new ConsoleSender(this);
    final Boards boards = new Boards();
    /** Every player who ever joined, by lower-case name. */
    final Map<String, PlayerImpl> players = new LinkedHashMap<>();
    private final StringBuilder out = new StringBuilder();
    private final Lines lines = new Lines(this);
    private int nextId = 1;
    private boolean running = true;

    private StandinServer(File runDir) {
        this.runDir = runDir;
    }

    /** Starts a server in runDir (its plug-ins under runDir/plugins), with or without the MythicMobs and PlaceholderAPI stand-ins. */
    public static StandinServer start(File runDir, boolean mythic, boolean papi) {
        StandinServer s = new StandinServer(runDir);
        Bukkit.setServer(s);
        s.plugins.loadAll(mythic, papi);
        s.print("server", "Done: " + s.plugins.names());
        s.tick();
        return s;
    }

    /** Runs one console line; returns all that was printed since the last call. */
    public String run(String line) {
        try {
            lines.run(line);
        } catch (IllegalArgumentException e) {
            print("server", e.getMessage());
        } catch (RuntimeException e) {
            error(e, "Error running \"" + line.strip() + "\"");
        }
        flush();
        return output();
    }

    /** What was printed since the last call (the plug-in's log may come from other threads). */
    public synchronized String output() {
        String s = out.toString();
        out.setLength(0);
        return s;
    }

    public boolean running() {
        return running;
    }

    /** Stops the server; returns what was printed since the last call. */
    public String stop() {
        shutdown();
        return output();
    }

    /**
     * Disables the plug-ins (they save with the players still online), prints what that changed
     * for the players, then drops them.
     */
    void shutdown() {
        if (!running) return;
        running = false;
        plugins.disableAll();
        flush();
        for (PlayerImpl p : online()) p.online = false;
        print("server", "Stopped");
    }

    synchronized void print(String who, String text) {
        out.append('[').append(who).append("] ").append(text).append('\n');
    }

    void error(Throwable t, String what) {
        print("log", "[server] SEVERE " + what + ": " + Plugins.trace(t));
    }

    int nextId() {
        return nextId++;
    }

    /** One server tick: time, scheduled tasks, moving entities, then what the players now see. */
    void tick() {
        world.time++;
        scheduler.tick();
        world.tick();
        flush();
    }

    /** Prints what changed on each player's screen since the last flush. */
    void flush() {
        for (PlayerImpl p : online()) p.flush();
        world.flushDisplays();
    }

    List<PlayerImpl> online() {
        List<PlayerImpl> list = new ArrayList<>();
        for (PlayerImpl p : players.values()) if (p.online) list.add(p);
        return list;
    }

    /** Plain text; a translatable name such as entity.minecraft.zombie reads as the game shows it in English ("Zombie"). */
    private static final PlainTextComponentSerializer PLAIN = PlainTextComponentSerializer.builder()
            .flattener(ComponentFlattener.basic().toBuilder().mapper(TranslatableComponent.class, c -> {
                String key = c.key().substring(c.key().lastIndexOf('.') + 1);
                StringBuilder b = new StringBuilder();
                for (String word : key.split("_")) b.append(b.isEmpty() ? "" : " ").append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
                return b.toString();
            }).build()).build();

    static String plain(Component c) {
        return c == null ? "" : PLAIN.serialize(c);
    }

    /** MATERIAL xN "name" | lore lines (blank ones left out). */
    static String describe(ItemStack item) {
        StringBuilder b = new StringBuilder(item.getType().name());
        if (item.getAmount() != 1) b.append(" x").append(item.getAmount());
        ItemMeta meta = item.getItemMeta();
        if (meta != null && meta.hasDisplayName()) b.append(" \"").append(plain(meta.displayName())).append('"');
        if (meta != null && meta.hasLore()) {
            for (Component line : meta.lore()) if (!plain(line).isBlank()) b.append(" | ").append(plain(line));
        }
        return b.toString();
    }

    /** Runs a command line (without its slash) as the sender: a plug-in command, or the server's give. */
    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ", -1);
        String label = parts[0].toLowerCase(Locale.ROOT);
        String[] args = java.util.Arrays.copyOfRange(parts, 1, parts.length);
        PluginCommand cmd = plugins.command(label);
        if (cmd == null) {
            if (label.equals("give") && args.length >= 2) {
                give(lines.player(args[0]), args[1], args.length > 2 ? Integer.parseInt(args[2]) : 1);
                return true;
            }
            sender.sendMessage(Component.text("Unknown command: /" + label));
            return false;
        }
        try {
            return cmd.execute(sender, label, args);
        } catch (Throwable t) {
            error(t, "Unhandled exception executing /" + commandLine);
            sender.sendMessage(Component.text("An internal error occurred while attempting to perform this command"));
            return false;
        }
    }

    void give(PlayerImpl p, String material, int amount) {
        Material m = Material.matchMaterial(material);
        if (m == null || m.isAir()) throw new IllegalArgumentException("Unknown material: " + material);
        p.getInventory().addItem(new ItemStack(m, amount)).values()
                .forEach(rest -> world.dropItemNaturally(p.getLocation(), rest));
        print("server", "Gave " + amount + " " + m.name() + " to " + p.getName());
    }

    // ---- Server ----

    @Override
    public Plugins getPluginManager() { return plugins; }

    @Override
    public Scheduler getScheduler() { return scheduler; }

    @Override
    public Collection<? extends Player> getOnlinePlayers() { return online(); }

    @Override
    public Player getPlayer(UUID id) {
        for (PlayerImpl p : online()) if (p.getUniqueId().equals(id)) return p;
        return null;
    }

    @Override
    public Player getPlayerExact(String name) {
        PlayerImpl p = players.get(name.toLowerCase(Locale.ROOT));
        return p != null && p.online ? p : null;
    }

    @Override
    public Entity getEntity(UUID id) { return world.entities.get(id); }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        for (PlayerImpl p : players.values()) if (p.getUniqueId().equals(id)) return p;
        return new OfflinePlayer() {
            public UUID getUniqueId() { return id; }
            public String getName() { return null; }
            public boolean isOnline() { return false; }
        };
    }

    @Override
    public ScoreboardManager getScoreboardManager() { return boards; }

    @Override
    public ConsoleCommandSender getConsoleSender() { return console; }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, Component title) {
        return new InventoryImpl(owner, size, title);
    }

    /** A broadcast reaches every online player and the console. */
    @Override
    public Iterable<? extends Audience> audiences() {
        List<Audience> all = new ArrayList<>(online());
        all.add(console);
        return all;
    }
}
