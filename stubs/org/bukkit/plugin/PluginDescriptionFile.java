// Stand-in for the Paper API (org.bukkit.plugin.PluginDescriptionFile): only what this plug-in calls.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import io.papermc.paper.plugin.configuration.PluginMeta;
import org.yaml.snakeyaml.Yaml;

/** The content of plugin.yml: name, version, main class and the declared commands with their aliases. */
public final class PluginDescriptionFile implements PluginMeta {
    private final String name;
    private final String version;
    private final String main;
    private final Map<String, List<String>> commands = new LinkedHashMap<>();

    public PluginDescriptionFile(InputStream pluginYml) {
        Map<?, ?> yml = new Yaml().load(pluginYml);
        name = String.valueOf(yml.get("name"));
        version = String.valueOf(yml.get("version"));
        main = String.valueOf(yml.get("main"));
        if (yml.get("commands") instanceof Map<?, ?> cmds) {
            cmds.forEach((cmd, spec) -> {
                Object aliases = spec instanceof Map<?, ?> m ? m.get("aliases") : null;
                commands.put(String.valueOf(cmd), aliases instanceof List<?> l ? l.stream().map(String::valueOf).toList()
                        : aliases != null ? List.of(String.valueOf(aliases)) : List.of());
            });
        }
    }

    @Override
    public String getName() { return name; }

    @Override
    public String getVersion() { return version; }

    public String getMain() { return main; }

    /** Command name to its aliases. */
    public Map<String, List<String>> getCommands() { return commands; }
}
