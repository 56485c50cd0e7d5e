/*
 * Handles a player's choice of base class, choice of subclass and class reset, all against the
 * profile from plugin.profiles(). choose and chooseSubclass check their preconditions, telling the
 * player why they refuse, and then both go through apply. apply fires a PlayerClassChangeEvent
 * from the current effective class to the new one, writes the class and subclass ids, then
 * rebuilds cooldowns, stats, mana and kit. reset fires the same event with a null new class,
 * clears the class, optionally clears the race, and stamps the reset time that its own cooldown
 * check reads.
 */
package fr.ixnovan.cykclasses.service;

import fr.ixnovan.cykclasses.CykClasses;
import fr.ixnovan.cykclasses.api.event.PlayerClassChangeEvent;
import fr.ixnovan.cykclasses.data.PlayerProfile;
import fr.ixnovan.cykclasses.model.RpgClass;
import fr.ixnovan.cykclasses.util.Text;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.sound.Sound;

import org.bukkit.Bukkit;
import org.bukkit.Particle;
import org.bukkit.entity.Player;

/** Application d'une classe choisie, gestion des sous-classes et du reset. */
public final class ClassService {

    private final CykClasses plugin;

    public ClassService(CykClasses plugin) {
        this.plugin = plugin;
    }

    /** Tente de devenir {@code rc} (classe de base uniquement). Renvoie true si la classe a été appliquée. */
    public boolean choose(Player player, RpgClass rc) {
        PlayerProfile profile = plugin.profiles().get(player);
        if (profile.hasClass()) {
            plugin.messages().send(player, "already-has-class");
            return false;
        }
        // A subclass is refused here with no message, since subclasses must go through
        // chooseSubclass.
        if (rc.isSubclass()) return false;
        return apply(player, profile, rc, false);
    }

    /** Tente de devenir la sous-classe {@code sub} (le joueur a déjà sa classe de base). */
    public boolean chooseSubclass(Player player, RpgClass sub) {
        PlayerProfile profile = plugin.profiles().get(player);
        if (!profile.hasClass()) {
            plugin.messages().send(player, "no-class");
            return false;
        }
        if (profile.getSubclassId() != null) {
            plugin.messages().send(player, "subclass-already");
            return false;
        }
        // The subclass must hang under the player's current base class; one with no parent or
        // another parent is refused silently.
        if (sub.parent == null || !sub.parent.id.equals(profile.getClassId())) return false;
        // Every requirement must hold, so an empty requirement list always passes.
        boolean ok = sub.requirements().stream().allMatch(r -> r.isMet(profile, player));
        if (!ok) {
            plugin.messages().send(player, "subclass-locked", Text.ph("class", sub.name));
            return false;
        }
        return apply(player, profile, sub, false);
    }

    /** Applique effectivement une classe (ou une sous-classe) : stats, mana, kit. */
    public boolean apply(Player player, PlayerProfile profile, RpgClass rc, boolean force) {
        RpgClass old = plugin.classes().effective(profile);
        PlayerClassChangeEvent event = new PlayerClassChangeEvent(player, old, rc);
        Bukkit.getPluginManager().callEvent(event);
        // With force true a cancelled event is ignored and the class is applied anyway.
        if (event.isCancelled() && !force) return false;

        if (rc.isSubclass()) {
            // The parent's id is written as the class id too, so the base class stays in step with
            // the chosen subclass.
            profile.setClassId(rc.parent.id);
            profile.setSubclassId(rc.id);
            plugin.messages().send(player, "subclass-chosen", Text.ph("class", rc.name));
            player.playSound(Sound.sound(Key.key("ui.toast.challenge_complete"), Sound.Source.PLAYER, 1f, 1f));
        } else {
            profile.setClassId(rc.id);
            // A new base class drops any earlier subclass id.
            profile.setSubclassId(null);
            plugin.messages().send(player, "class-chosen", Text.ph("class", rc.name));
            Bukkit.getServer().sendMessage(plugin.messages().get("class-chosen-broadcast",
                    Text.ph("player", player.getName()), Text.ph("class", rc.name)));
            player.playSound(Sound.sound(Key.key("block.enchantment_table.use"), Sound.Source.PLAYER, 1f, 1f));
        }

        // The ids are already written, so stats().apply and maxMana read the new class; mana is
        // set after the stats so it fills to the new maximum.
        profile.clearCooldowns();
        plugin.stats().apply(player);
        profile.setMana(plugin.stats().maxMana(profile));
        plugin.character().giveKit(player, rc.id);

        // Choix d'une classe de base : on poursuit la création du personnage.
        // Pour une sous-classe, rien : le joueur en a déjà un.
        if (!rc.isSubclass()) plugin.character().continueCreation(player);

        // The particles spawn one block above the feet: 50 of them, spread 0.5, 1 and 0.5 on x, y
        // and z.
        player.getWorld().spawnParticle(Particle.TOTEM_OF_UNDYING,
                player.getLocation().add(0, 1, 0), 50, 0.5, 1, 0.5, 0.3);
        return true;
    }

    /**
     * Réinitialise la classe d'un joueur. {@code admin} contourne les vérifications
     * (activation, cooldown) et l'annulation de l'événement.
     */
    public boolean reset(Player player, boolean admin) {
        PlayerProfile profile = plugin.profiles().get(player);
        if (!admin) {
            if (!plugin.getConfig().getBoolean("reset.enabled", true)) {
                plugin.messages().send(player, "reset-disabled");
                return false;
            }
            if (!profile.hasClass()) {
                plugin.messages().send(player, "no-class");
                return false;
            }
            // Minutes from the config are turned into milliseconds, with a default of 60 min, or
            // 3,600,000 ms.
            long cd = plugin.getConfig().getLong("reset.cooldown-minutes", 60L) * 60_000L;
            long left = profile.getLastReset() + cd - System.currentTimeMillis();
            if (left > 0) {
                // This rounds up to whole minutes. For example, 61,000 ms left gives (61,000 +
                // 59,999) / 60,000 = 2 min, and 1 ms left still shows 1 min.
                long minutes = (left + 59_999) / 60_000;
                plugin.messages().send(player, "reset-cooldown", Text.ph("time", minutes + " min"));
                return false;
            }
        }
        RpgClass old = plugin.classes().effective(profile);
        PlayerClassChangeEvent event = new PlayerClassChangeEvent(player, old, null);
        Bukkit.getPluginManager().callEvent(event);
        // An admin reset ignores cancellation, just as apply does with force.
        if (event.isCancelled() && !admin) return false;

        // By default the level is not kept and the race is kept.
        profile.resetClass(plugin.getConfig().getBoolean("reset.keep-level", false));
        if (!plugin.getConfig().getBoolean("reset.keep-race", true)) profile.setRaceId(null);
        // The timestamp is written even on admin resets, so the player's own cooldown restarts
        // from here.
        profile.setLastReset(System.currentTimeMillis());

        // This drops the player's combat status and every mark they cast.
        plugin.combat().clear(player.getUniqueId());
        plugin.stats().apply(player);
        plugin.messages().send(player, "reset-done");
        return true;
    }
}
