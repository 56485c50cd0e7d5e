// Stand-in for the Paper API (io.papermc.paper.event.player.AsyncChatEvent): only what this plug-in calls.
package io.papermc.paper.event.player;

import java.util.Set;

import io.papermc.paper.chat.ChatRenderer;
import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;

public class AsyncChatEvent extends PlayerEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }

    private boolean cancelled;

    @Override
    public boolean isCancelled() { return cancelled; }
    @Override
    public void setCancelled(boolean cancel) { cancelled = cancel; }

    private final Set<Audience> viewers;
    private ChatRenderer renderer;
    private Component message;

    public AsyncChatEvent(boolean async, Player player, Set<Audience> viewers, ChatRenderer renderer, Component message) {
        super(player, async);
        this.viewers = viewers;
        this.renderer = renderer;
        this.message = message;
    }

    public Set<Audience> viewers() { return viewers; }
    public ChatRenderer renderer() { return renderer; }
    /**
     * Null is stored here as given, while Paper's renderer and message setters throw a
     * NullPointerException for null.
     */
    public void renderer(ChatRenderer renderer) { this.renderer = renderer; }
    public Component message() { return message; }
    public void message(Component message) { this.message = message; }
}
