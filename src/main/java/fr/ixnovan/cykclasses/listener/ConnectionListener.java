/*
 * Loads a player's profile on the asynchronous pre-login thread and passes it to the join handler
 * through a concurrent map. Join registers that profile, restores the skill bar and stats, and
 * schedules the class and character-creation prompts. Quit tears down per-player state across the
 * services and unloads the profile, and respawn reapplies stats and resets mana.
 */
package fr.ixnovan.cykclasses.listener;

import fr.ixnovan.cykclasses.CykClasses;
import fr.ixnovan.cykclasses.data.PlayerProfile;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;

/** Loads profiles asynchronously before join, and handles quit / respawn. */
public final class ConnectionListener implements Listener {

    private final CykClasses plugin;
    /**
     * Concurrent because pre-login writes from an async thread while join and quit read and remove
     * on the main thread.
     */
    private final Map<UUID, PlayerProfile> pending = new ConcurrentHashMap<>();

    public ConnectionListener(CykClasses plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPreLogin(AsyncPlayerPreLoginEvent event) {
        // At MONITOR the other handlers have already decided, so loading happens only for logins
        // that are still allowed.
        if (event.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) return;
        PlayerProfile profile = plugin.profiles().loadBlocking(event.getUniqueId());
        // A failed load refuses the login with a message instead of letting the player join
        // without data.
        if (profile == null) {
            event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_OTHER,
                    Component.text("CykClasses : impossible de charger tes données, réessaie dans un instant."));
            return;
        }
        pending.put(event.getUniqueId(), profile);
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // Taking the entry out keeps the map from holding profiles. It falls back to an already
        // loaded profile, then to a new empty one.
        PlayerProfile profile = pending.remove(player.getUniqueId());
        if (profile == null) {
            profile = plugin.profiles().getIfLoaded(player.getUniqueId());
            if (profile == null) profile = new PlayerProfile(player.getUniqueId());
        }
        profile.setName(player.getName());
        plugin.profiles().put(profile);

        plugin.skillBar().recover(player);
        plugin.stats().apply(player);

        if (plugin.getConfig().getBoolean("force-class-selection", true)) {
            // Runs 40 ticks later (about 2 seconds at 20 ticks per second) and skips players who
            // left in the meantime.
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                if (!player.isOnline()) return;
                if (!plugin.profiles().get(player).hasClass()) {
                    plugin.messages().send(player, "must-choose-class");
                }
                // Resume character creation where it was left.
                plugin.character().continueCreation(player);
            }, 40L);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        UUID uuid = event.getPlayer().getUniqueId();
        plugin.skillBar().exit(event.getPlayer(), false);
        plugin.parties().onQuit(event.getPlayer());
        plugin.hud().clear(event.getPlayer());
        plugin.gearListener().forget(uuid);
        plugin.combat().clear(uuid);
        plugin.profiles().unload(uuid);
        // Drops any profile that was loaded at pre-login but never claimed by a join.
        pending.remove(uuid);
    }

    @EventHandler
    public void onRespawn(PlayerRespawnEvent event) {
        // Reapply stats and reset mana a couple of ticks after respawn.
        Player player = event.getPlayer();
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (!player.isOnline()) return;
            plugin.stats().apply(player);
            PlayerProfile profile = plugin.profiles().get(player);
            // Mana restarts at half the maximum; a 200 maximum gives 100.
            profile.setMana(plugin.stats().maxMana(profile) * 0.5);
            profile.setCastMode(false);
            if (plugin.getConfig().getBoolean("force-class-selection", true)) {
                plugin.character().continueCreation(player);
            }
        }, 2L);
    }
}
