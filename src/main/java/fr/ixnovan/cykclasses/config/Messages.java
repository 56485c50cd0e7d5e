package fr.ixnovan.cykclasses.config;

import fr.ixnovan.cykclasses.CykClasses;
import fr.ixnovan.cykclasses.util.Text;

import java.io.File;
import java.util.Set;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * Textes du plugin (messages.yml, MiniMessage), par clé pointée comme {@code party.not-in}.
 */
public final class Messages {

    private final CykClasses plugin;
    private YamlConfiguration yaml = new YamlConfiguration();

    public Messages(CykClasses plugin) {
        this.plugin = plugin;
    }

    public void load() {
        File file = new File(plugin.getDataFolder(), "messages.yml");
        if (!file.exists()) plugin.saveResource("messages.yml", false);
        yaml = YamlConfiguration.loadConfiguration(file);
        // Keys added in a newer version come from the bundled file.
        ConfigDefaults.fill(plugin, yaml, "messages.yml", Set.of());
    }

    /** Texte MiniMessage brut ; une clé inconnue se montre telle quelle. */
    public String raw(String key) {
        return yaml.getString(key, key);
    }

    public Component get(String key, TagResolver... resolvers) {
        return Text.mm(raw(key), resolvers);
    }

    /** Pour un nom ou une lore d'objet (sans italique). */
    public Component item(String key, TagResolver... resolvers) {
        return Text.item(raw(key), resolvers);
    }

    /** Message de chat, précédé du préfixe. */
    public void send(CommandSender to, String key, TagResolver... resolvers) {
        to.sendMessage(Text.mm(raw("prefix") + raw(key), resolvers));
    }

    public void actionBar(Player player, String key, TagResolver... resolvers) {
        player.sendActionBar(get(key, resolvers));
    }
}
