package fr.ixnovan.cykclasses.listener;

import fr.ixnovan.cykclasses.CykClasses;
import fr.ixnovan.cykclasses.data.PlayerProfile;
import fr.ixnovan.cykclasses.model.RpgClass;
import fr.ixnovan.cykclasses.party.Party;
import fr.ixnovan.cykclasses.util.Text;

import io.papermc.paper.chat.ChatRenderer;
import io.papermc.paper.event.player.AsyncChatEvent;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

/** Chat : tag de classe devant le nom, ou message au groupe en mode chat de groupe. */
public final class ChatListener implements Listener {

    private final CykClasses plugin;

    public ChatListener(CykClasses plugin) {
        this.plugin = plugin;
    }

    /** Envoie le message aux membres en ligne du groupe. */
    public void sendParty(Player sender, Party party, String message) {
        // The text goes in as a plain component, so a player cannot inject MiniMessage tags.
        Component line = plugin.messages().get("chat.party", Text.ph("player", sender.getName()),
                Text.phc("message", Component.text(message)));
        for (Player p : party.onlineMembers()) p.sendMessage(line);
    }

    /** Runs off the main thread; profiles and parties are kept in concurrent maps. */
    @EventHandler(ignoreCancelled = true)
    public void onChat(AsyncChatEvent event) {
        Player player = event.getPlayer();
        PlayerProfile profile = plugin.profiles().getIfLoaded(player.getUniqueId());
        if (profile == null) return;
        Party party = plugin.parties().get(player);
        if (profile.isPartyChat() && party != null) {
            event.setCancelled(true);
            sendParty(player, party, PlainTextComponentSerializer.plainText().serialize(event.message()));
            return;
        }
        RpgClass rc = plugin.classes().effective(profile);
        if (rc == null) return;
        Component tag = Text.mm(plugin.getConfig().getString("chat.class-tag", ""),
                Text.ph("class", rc.name), Text.ph("level", profile.getLevel()));
        // Wraps the current renderer, so the usual line keeps its form with the tag in front.
        ChatRenderer base = event.renderer();
        event.renderer((source, name, message, viewer) ->
                tag.append(Component.space()).append(base.render(source, name, message, viewer)));
    }
}
