/*
 * Runs two repeating scheduler tasks over the online players: one tops up mana each interval, and
 * one redraws the action bar. start() cancels any earlier tasks before scheduling, so calling it
 * again does not stack timers, and stop() cancels whatever is running. Regeneration takes the
 * level-scaled regen rate from the stats service and scales it to the interval length. It is
 * reduced or skipped within five seconds of the last combat, then adjusted by active flaws and
 * capped at max mana. The HUD tick also ends idle cast mode and shows the XP action bar instead of
 * the stats line whenever one is supplied.
 */
package fr.ixnovan.cykclasses.service;

import fr.ixnovan.cykclasses.CykClasses;
import fr.ixnovan.cykclasses.data.PlayerProfile;
import fr.ixnovan.cykclasses.model.ClassStats;
import fr.ixnovan.cykclasses.model.Flaw;
import fr.ixnovan.cykclasses.model.RpgClass;
import fr.ixnovan.cykclasses.model.SkillDefinition;
import fr.ixnovan.cykclasses.util.Text;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

/**
 * Mana regeneration and the action-bar HUD. Regeneration is slowed, or paused if so configured,
 * while the player was recently in combat.
 */
public final class ManaService {

    private final CykClasses plugin;
    /**
     * Handles of the running timers, so stop() can cancel them; it holds one entry, or two when
     * the HUD is enabled.
     */
    private final List<BukkitTask> tasks = new ArrayList<>();

    public ManaService(CykClasses plugin) {
        this.plugin = plugin;
    }

    public void start() {
        // Cancels timers from any previous start, so a repeated call leaves only one regen timer
        // and at most one HUD timer.
        stop();
        // Clamped to at least one tick; the same value is handed to regen so the amount matches
        // the real time between runs.
        long regenInterval = Math.max(1, plugin.getConfig().getLong("mana.regen-interval-ticks", 20L));
        tasks.add(Bukkit.getScheduler().runTaskTimer(plugin, () -> regen(regenInterval),
                regenInterval, regenInterval));

        if (plugin.getConfig().getBoolean("hud.enabled", true)) {
            // The HUD period never drops below two ticks, whatever the config says.
            long hudInterval = Math.max(2, plugin.getConfig().getLong("hud.interval-ticks", 10L));
            tasks.add(Bukkit.getScheduler().runTaskTimer(plugin, this::hud, hudInterval, hudInterval));
        }
    }

    public void stop() {
        tasks.forEach(BukkitTask::cancel);
        tasks.clear();
    }

    private void regen(long intervalTicks) {
        boolean inCombatRegen = plugin.getConfig().getBoolean("mana.regen-in-combat", true);
        double combatMult = plugin.getConfig().getDouble("mana.combat-regen-multiplier", 0.5);
        long now = System.currentTimeMillis();
        for (Player player : Bukkit.getOnlinePlayers()) {
            PlayerProfile profile = plugin.profiles().getIfLoaded(player.getUniqueId());
            if (profile == null) continue;
            RpgClass rc = plugin.classes().effective(profile);
            if (rc == null || player.isDead()) continue;

            double max = plugin.stats().maxMana(profile);
            // Players at or above max are skipped, so mana already over the cap is not lowered
            // here.
            if (profile.getMana() >= max) continue;
            ClassStats s = plugin.stats().stats(profile);
            // The rate is treated as per second (20 ticks); for example, a regen of 2.0 with a
            // 10-tick interval gives 2.0 * 0.5 = 1.0 mana per run.
            double amount = s.regen(profile.getLevel()) * (intervalTicks / 20.0);
            // Combat means less than 5000 ms since the profile's last combat timestamp.
            boolean inCombat = now - profile.getLastCombat() < 5000;

            if (inCombat) {
                if (!inCombatRegen) continue;
                // With the default multiplier of 0.5, the 1.0 from the example above becomes 0.5.
                amount *= combatMult;
            }

            // Flaws apply in list order, and the darkness check only fires below light level 8;
            // once the amount is zeroed, any later multiplier keeps it at zero.
            for (Flaw f : plugin.stats().flaws(profile)) {
                if (f.type == Flaw.Type.DARKNESS_MANA_BLOCK
                        && player.getLocation().getBlock().getLightLevel() < 8 && f.active(player)) {
                    // Darkness seizes the mana: regeneration drops to zero while the flaw is active.
                    amount = 0;
                } else if (f.type == Flaw.Type.MANA_REGEN && f.active(player)) {
                    amount *= f.multiplier;
                }
            }
            // The top-up never exceeds max mana; for example, 49.5 + 1.0 with a max of 50 stores
            // 50.
            profile.setMana(Math.min(max, profile.getMana() + amount));
        }
    }

    private void hud() {
        // With no format configured, the template is empty and the stats line renders empty.
        String format = plugin.getConfig().getString("hud.format", "");
        long now = System.currentTimeMillis();
        for (Player player : Bukkit.getOnlinePlayers()) {
            PlayerProfile profile = plugin.profiles().getIfLoaded(player.getUniqueId());
            // Players without a class get no HUD line at all.
            if (profile == null || !profile.hasClass()) continue;
            RpgClass rc = plugin.classes().effective(profile);
            if (rc == null) continue;

            boolean casting = plugin.skillBar().isActive(player);
            if (casting) {
                // Seconds are converted to milliseconds; a zero or negative setting fails the
                // timeout > 0 check, so idle cast mode never ends on its own.
                long timeout = plugin.getConfig().getLong("casting.timeout-seconds", 15L) * 1000L;
                // Idle cast mode quits after the configured number of seconds of inactivity.
                if (timeout > 0 && now - profile.getLastCastActivity() > timeout) {
                    plugin.skillBar().exit(player, true);
                    // Cleared so that this same tick draws the line without the cast-mode prefix.
                    casting = false;
                } else {
                    // Each HUD tick redraws the skill bar while cast mode stays active.
                    plugin.skillBar().refresh(player);
                }
            }
            // Cast-mode indicator, prepended to whatever HUD line is being shown.
            Component prefix = casting
                    ? Text.mm(plugin.getConfig().getString("hud.cast-mode-prefix", "<light_purple>✦ "))
                    : Component.empty();
            // When an XP bar is supplied, it replaces the stats line for this tick, still behind
            // the cast prefix.
            Component xpBar = plugin.hud().xpActionbar(player);
            if (xpBar != null) {
                player.sendActionBar(prefix.append(xpBar));
                continue;
            }
            // Falls back to 20 when the attribute is missing; subtracting 1e-6 before the ceiling
            // keeps a value like 20.0000001 from showing as 21.
            AttributeInstance maxHealth = player.getAttribute(Attribute.MAX_HEALTH);
            double xpReq = plugin.levels().xpRequired(profile.getLevel());
            // At max level the bar reads 100; otherwise, for example, 150 XP of a required 400
            // gives floor(37.5) = 37.
            int pct = profile.getLevel() >= plugin.levels().maxLevel() ? 100
                    : (int) Math.floor((profile.getXp() / xpReq) * 100);
            // Mana is floored and max mana rounded, so 49.7 mana out of 50.0 shows as 49 and 50.
            Component line = Text.mm(format,
                    Text.ph("health", (int) Math.ceil(player.getHealth())),
                    Text.ph("max_health", maxHealth == null ? 20 : (int) Math.ceil(maxHealth.getValue() - 1e-6)),
                    Text.ph("mana", (int) Math.floor(profile.getMana())),
                    Text.ph("max_mana", (int) Math.round(plugin.stats().maxMana(profile))),
                    Text.ph("level", profile.getLevel()),
                    Text.ph("xp_percent", pct),
                    Text.ph("class", rc.name));
            player.sendActionBar(prefix.append(line));
        }
    }

    /** The cast-mode bar: the first nine skills, each bound to its slot number, with lock and cooldown state. */
    public Component castBar(Player player, PlayerProfile profile, RpgClass rc) {
        // Slot order follows the iteration order of the class's skill map values.
        List<SkillDefinition> skills = new ArrayList<>(rc.skills().values());
        Component line = Component.empty();
        long now = System.currentTimeMillis();
        // At most nine entries are shown, numbered 1 to 9 to match the slot placeholder.
        for (int i = 0; i < Math.min(9, skills.size()); i++) {
            SkillDefinition s = skills.get(i);
            Component entry;
            // A skill whose unlock level is above the player's level shows only its slot number.
            if (profile.getLevel() < s.unlockLevel) {
                entry = plugin.messages().get("cast-mode-entry-locked", Text.ph("slot", i + 1));
            } else {
                // Milliseconds left on the cooldown; zero or negative means the skill is ready.
                long cd = profile.getCooldownEnd(s.id) - now;
                if (cd > 0) {
                    // The remaining time rounds up to tenths of a second: 1234 ms gives
                    // ceil(12.34) = 13, then 1.3; the name is passed as plain text here, unlike
                    // the ready entry.
                    entry = plugin.messages().get("cast-mode-entry-cooldown",
                            Text.ph("slot", i + 1), Text.ph("name", Text.plain(s.name)),
                            Text.ph("time", Text.format(Math.ceil(cd / 100.0) / 10.0)));
                } else {
                    entry = plugin.messages().get("cast-mode-entry",
                            Text.ph("slot", i + 1), Text.ph("name", s.name),
                            Text.ph("mana", Text.format(s.manaCost)));
                }
            }
            // A separator goes between entries but not before the first one.
            line = i == 0 ? entry : line.append(Text.mm(" <dark_gray>|</dark_gray> ")).append(entry);
        }
        // With no skills, the bar wraps an empty component.
        return plugin.messages().get("cast-mode-bar", Text.phc("skills", line));
    }
}
