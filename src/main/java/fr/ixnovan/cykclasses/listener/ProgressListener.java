/*
 * Awards class XP for kills, ends cast mode when a player dies, and counts blocks mined by players
 * who have a class. Kill XP comes from the MythicMobs settings when the victim is a MythicMobs
 * mob. Otherwise it is a fixed player-kill value, zero for passive animals when that option is on,
 * or the per-type mob XP. The XP is then shared among nearby party members. The subclasses
 * available before the kill are captured first so that unlocks caused by it can be detected
 * through addXp for the killer or through checkNewSubclasses.
 */
package fr.ixnovan.cykclasses.listener;

import fr.ixnovan.cykclasses.CykClasses;
import fr.ixnovan.cykclasses.data.PlayerProfile;
import fr.ixnovan.cykclasses.hook.MythicHook;

import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Animals;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.PlayerDeathEvent;

/** Attribue l'expérience de classe lors des kills, quitte le mode incantation à la mort et compte les blocs minés. */
public final class ProgressListener implements Listener {

    private final CykClasses plugin;

    public ProgressListener(CykClasses plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDeath(EntityDeathEvent event) {
        LivingEntity dead = event.getEntity();
        Player killer = dead.getKiller();
        // Kills with no player killer and suicides give nothing.
        if (killer == null || killer.equals(dead)) return;

        PlayerProfile profile = plugin.profiles().getIfLoaded(killer.getUniqueId());
        if (profile == null || !profile.hasClass()) return;

        // Sous-classes disponibles avant le kill, pour détecter un déblocage dû à ce kill.
        Set<String> before = plugin.levels().availableSubclasses(killer, profile);

        // The kill key is "player" for players, otherwise the path of the entity type's namespaced
        // key, such as "zombie".
        String key = (dead instanceof Player) ? "player" : dead.getType().getKey().getKey();
        profile.addKill(key);

        // ===== MythicMobs : XP selon le niveau du mob =====
        MythicHook mythic = plugin.mythic();
        // The MythicMobs lookup is skipped for players and when the hook is absent.
        Optional<MythicHook.MobInfo> mob = (mythic != null && !(dead instanceof Player))
                ? mythic.info(dead) : Optional.<MythicHook.MobInfo>empty();

        double xp;
        if (mob.isPresent()) {
            MythicHook.MobInfo info = mob.get();
            profile.addKill("mythic:" + info.internalName().toLowerCase(Locale.ROOT));
            ConfigurationSection section = plugin.getConfig().getConfigurationSection("mythicmobs.mob-xp");
            // The base comes from the mob-xp entry for the internal name, else default-xp, which
            // itself falls back to the normal XP for this entity type.
            double base = (section != null && section.isSet(info.internalName()))
                    ? section.getDouble(info.internalName())
                    : plugin.getConfig().getDouble("mythicmobs.default-xp", plugin.levels().mobXp(key));
            // Each level above 1 adds xp-per-level (default 2.0): base 10 at level 4 gives 10 + 3
            // × 2 = 16, and levels at or below 1 add nothing.
            xp = base + Math.max(0.0, info.level() - 1.0) * plugin.getConfig().getDouble("mythicmobs.xp-per-level", 2.0);
        } else if (dead instanceof Player) {
            xp = plugin.getConfig().getDouble("leveling.player-kill-xp", 50.0);
        } else if (dead instanceof Animals && !(dead instanceof Monster)
                && plugin.getConfig().getBoolean("leveling.ignore-passive-mobs", true)) {
            xp = 0.0;
        } else {
            xp = plugin.levels().mobXp(key);
        }

        // With no XP to share, the subclass check is still run because the recorded kill may
        // unlock one.
        if (xp <= 0) {
            // Aucun XP à distribuer, mais le kill a pu débloquer des sous-classes.
            plugin.levels().checkNewSubclasses(killer, profile, before);
            return;
        }

        // Partage de l'XP entre les membres du groupe proches.
        Map<Player, Double> shares = plugin.parties().xpShares(killer, dead.getLocation(), xp);
        // Only the killer's share is passed the earlier subclass set, so only the killer gets the
        // subclass comparison.
        for (Map.Entry<Player, Double> e : shares.entrySet()) {
            Player p = e.getKey();
            if (p.equals(killer)) {
                plugin.levels().addXp(p, e.getValue(), before);
            } else {
                plugin.levels().addXp(p, e.getValue());
            }
        }
        // Cas où le tueur n'est pas dans la map (pas de vérification encore faite).
        if (!shares.containsKey(killer)) plugin.levels().checkNewSubclasses(killer, profile, before);
    }

    /** La mort fait quitter le mode incantation. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerDeath(PlayerDeathEvent event) {
        PlayerProfile profile = plugin.profiles().getIfLoaded(event.getPlayer().getUniqueId());
        if (profile != null) profile.setCastMode(false);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        PlayerProfile profile = plugin.profiles().getIfLoaded(event.getPlayer().getUniqueId());
        if (profile == null || !profile.hasClass()) return;
        // Counts only uncancelled breaks by players with a class, including blocks they placed
        // themselves.
        profile.addCounter("blocks_mined", 1.0);
    }
}
