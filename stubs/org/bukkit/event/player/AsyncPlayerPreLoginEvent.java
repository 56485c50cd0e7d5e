// Stand-in for the Paper API (org.bukkit.event.player.AsyncPlayerPreLoginEvent): only what this plug-in calls.
package org.bukkit.event.player;

import java.util.UUID;

import net.kyori.adventure.text.Component;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class AsyncPlayerPreLoginEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }

    private final UUID uniqueId;
    private Result result = Result.ALLOWED;
    private Component kickMessage = Component.empty();

    public AsyncPlayerPreLoginEvent(UUID uniqueId) {
        super(true);
        this.uniqueId = uniqueId;
    }

    public UUID getUniqueId() { return uniqueId; }
    public Result getLoginResult() { return result; }
    public Component kickMessage() { return kickMessage; }

    public void disallow(Result result, Component message) {
        this.result = result;
        this.kickMessage = message;
    }

    /**
     * Only two of Bukkit's results; it also has KICK_FULL, KICK_BANNED and KICK_WHITELIST.
     */
    public enum Result { ALLOWED, KICK_OTHER }
}
