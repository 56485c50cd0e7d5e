// Stand-in server: loads this plug-in as Paper does and drives it from a console; not a Minecraft server.
package standin.server;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.bukkit.command.PluginCommand;
import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredListener;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The plug-in loader and the event bus. Plug-ins come from each plugin.yml on the classpath, after
 * the MythicMobs and PlaceholderAPI stand-ins (which have none) when they are wanted; each gets
 * the data folder plugins/&lt;name&gt; of the run folder, then onLoad, onEnable, and onDisable at stop.
 */
final class Plugins implements PluginManager {

    private final StandinServer server;
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Set<HandlerList> lists = new HashSet<>();
    private final LogHandler logHandler = new LogHandler();

    Plugins(StandinServer server) {
        this.server = server;
    }

    void loadAll(boolean mythic, boolean papi) {
        if (mythic) load(yml("MythicMobs", "io.lumine.mythic.bukkit.MythicBukkit"));
        if (papi) load(yml("PlaceholderAPI", "me.clip.placeholderapi.PlaceholderAPIPlugin"));
        try {
            // Finds every plugin.yml on the classpath in whatever order the class loader lists
            // them and ignores depend, softdepend and loadbefore, unlike Paper, which loads the
            // jars in the plugins folder and orders them by those keys.
            for (URL url : Collections.list(getClass().getClassLoader().getResources("plugin.yml"))) {
                try (InputStream in = url.openStream()) {
                    load(in);
                }
            }
        } catch (IOException e) {
            server.error(e, "Cannot read plugin.yml");
        }
        for (JavaPlugin p : plugins) {
            try {
                p.onLoad();
            } catch (Throwable t) {
                server.error(t, "Error loading " + p.getName());
            }
        }
        for (JavaPlugin p : plugins) {
            p.getLogger().info("Enabling " + p.getName() + " " + p.getPluginMeta().getVersion());
            try {
                p.setEnabled(true);
            } catch (Throwable t) {
                server.error(t, "Error enabling " + p.getName());
                disablePlugin(p);
            }
        }
    }

    private static InputStream yml(String name, String main) {
        String yml = "name: " + name + "\nmain: " + main + "\nversion: stand-in\n";
        return new ByteArrayInputStream(yml.getBytes(StandardCharsets.UTF_8));
    }

    private void load(InputStream pluginYml) {
        PluginDescriptionFile desc = new PluginDescriptionFile(pluginYml);
        try {
            JavaPlugin p = (JavaPlugin) Class.forName(desc.getMain()).getDeclaredConstructor().newInstance();
            p.init(server, desc, new File(server.runDir, "plugins/" + desc.getName()));
            Logger logger = p.getLogger();
            logger.setUseParentHandlers(false);
            for (Handler h : logger.getHandlers()) logger.removeHandler(h);
            logger.addHandler(logHandler);
            plugins.add(p);
        } catch (ReflectiveOperationException | ClassCastException e) {
            server.error(e, "Cannot load plug-in " + desc.getName());
        }
    }

    String names() {
        return String.join(", ", plugins.stream().filter(Plugin::isEnabled).map(Plugin::getName).toList());
    }

    /** Disables in the reverse order of enabling. */
    void disableAll() {
        for (int i = plugins.size() - 1; i >= 0; i--) disablePlugin(plugins.get(i));
    }

    /** The command of that name or alias, among the enabled plug-ins. */
    PluginCommand command(String label) {
        for (JavaPlugin p : plugins) {
            if (!p.isEnabled()) continue;
            for (String name : ((PluginDescriptionFile) p.getPluginMeta()).getCommands().keySet()) {
                PluginCommand c = p.getCommand(name);
                if (name.equalsIgnoreCase(label) || c.getAliases().contains(label)) return c;
            }
        }
        return null;
    }

    List<String> commandNames() {
        List<String> names = new ArrayList<>();
        for (JavaPlugin p : plugins) {
            if (p.isEnabled()) names.addAll(((PluginDescriptionFile) p.getPluginMeta()).getCommands().keySet());
        }
        return names;
    }

    // ---- PluginManager ----

    /** Registers each @EventHandler method in the handler list of its event (the nearest class that declares one). */
    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // This stub does not check that the plug-in is enabled, unlike Bukkit, which throws
        // IllegalPluginAccessException when a disabled plug-in registers a listener.
        Set<Method> methods = new LinkedHashSet<>(List.of(listener.getClass().getMethods()));
        methods.addAll(List.of(listener.getClass().getDeclaredMethods()));
        for (Method m : methods) {
            EventHandler h = m.getAnnotation(EventHandler.class);
            if (h == null || m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) continue;
            Class<?> type = m.getParameterTypes()[0];
            m.setAccessible(true);
            HandlerList list = handlerList(type);
            list.register(new RegisteredListener(listener, (l, event) -> {
                if (!type.isInstance(event)) return;
                try {
                    m.invoke(l, event);
                } catch (InvocationTargetException e) {
                    throw new EventException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new EventException(e);
                }
            }, h.priority(), plugin, h.ignoreCancelled()));
            lists.add(list);
        }
    }

    private static HandlerList handlerList(Class<?> type) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Method get = c.getDeclaredMethod("getHandlerList");
                return (HandlerList) get.invoke(null);
            } catch (NoSuchMethodException e) {
                // declared by a superclass
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        // An event class with no getHandlerList method gives IllegalArgumentException in this
        // stub, where Bukkit throws IllegalPluginAccessException.
        throw new IllegalArgumentException("No handler list for " + type.getName());
    }

    /** Calls the handlers by priority; a handler that throws is logged and the others still run. */
    @Override
    public void callEvent(Event event) {
        for (RegisteredListener l : event.getHandlers().getRegisteredListeners()) {
            if (!l.getPlugin().isEnabled()) continue;
            try {
                l.callEvent(event);
            } catch (Throwable t) {
                server.error(t instanceof EventException && t.getCause() != null ? t.getCause() : t,
                        "Could not pass event " + event.getClass().getSimpleName() + " to " + l.getPlugin().getName());
            }
        }
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) return;
        plugin.getLogger().info("Disabling " + plugin.getName());
        try {
            ((JavaPlugin) plugin).setEnabled(false);
        } catch (Throwable t) {
            server.error(t, "Error disabling " + plugin.getName());
        }
        server.scheduler.cancelTasks(plugin);
        // Only handler lists that got a listener through registerEvents are cleared here, whereas
        // Bukkit calls HandlerList.unregisterAll for the plug-in and clears it from every list.
        for (HandlerList list : lists) list.unregister(plugin);
    }

    @Override
    public boolean isPluginEnabled(String name) {
        for (JavaPlugin p : plugins) if (p.getName().equals(name)) return p.isEnabled();
        return false;
    }

    static String trace(Throwable t) {
        StringWriter w = new StringWriter();
        t.printStackTrace(new PrintWriter(w));
        return w.toString().strip();
    }

    /** Prints each plug-in's log as "[log] [name] LEVEL message". */
    private final class LogHandler extends Handler {
        private final SimpleFormatter formatter = new SimpleFormatter();

        @Override
        public void publish(LogRecord r) {
            String msg = formatter.formatMessage(r);
            if (r.getThrown() != null) msg += ": " + trace(r.getThrown());
            server.print("log", "[" + r.getLoggerName() + "] " + r.getLevel().getName().toUpperCase(Locale.ROOT) + " " + msg);
        }

        @Override
        public void flush() { }

        @Override
        public void close() { }
    }
}
