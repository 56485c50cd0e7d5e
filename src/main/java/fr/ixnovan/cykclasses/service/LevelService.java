/*
 * Manages class level and XP from the plugin configuration: the XP curve, per-mob XP, XP gain with
 * multi-level carry-over, direct level setting, and subclass unlock notices. addXp snapshots the
 * subclasses available before a gain. It applies level-ups through onLevelUp and updates the HUD,
 * then compares availability against the snapshot to announce newly unlocked subclasses.
 */
package fr.ixnovan.cykclasses.service;

import fr.ixnovan.cykclasses.CykClasses;
import fr.ixnovan.cykclasses.api.event.PlayerClassLevelUpEvent;
import fr.ixnovan.cykclasses.data.PlayerProfile;
import fr.ixnovan.cykclasses.model.RpgClass;
import fr.ixnovan.cykclasses.util.Text;

import java.time.Duration;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.sound.Sound;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.Particle;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

public final class LevelService {

    private final CykClasses plugin;

    public LevelService(CykClasses plugin) {
        this.plugin = plugin;
    }

    public int maxLevel() {
        return plugin.getConfig().getInt("leveling.max-level", 100);
    }

    /** XP nécessaire pour passer du niveau donné au suivant. */
    public double xpRequired(int level) {
        double base = plugin.getConfig().getDouble("leveling.base-xp", 100);
        double exp = plugin.getConfig().getDouble("leveling.exponent", 1.5);
        // Defaults give 100 × level^1.5, rounded: level 4 needs 800, level 0 needs 0.
        return Math.round(base * Math.pow(level, exp));
    }

    public double mobXp(String entityKey) {
        ConfigurationSection s = plugin.getConfig().getConfigurationSection("leveling.mob-xp");
        double def = plugin.getConfig().getDouble("leveling.default-mob-xp", 5);
        if (s == null) return def;
        // Keys are looked up lowercased; mobs not listed get the default amount.
        return s.getDouble(entityKey.toLowerCase(Locale.ROOT), def);
    }

    /** Ajoute de l'XP à la classe effective du joueur et applique les montées de niveau. */
    public void addXp(Player player, double amount) {
        addXp(player, amount, null);
    }

    /**
     * Variante avec un instantané des sous-classes déjà disponibles, pour ne signaler que les
     * nouveaux déblocages. Sans instantané, il est pris avant l'ajout d'XP.
     */
    public void addXp(Player player, double amount, Set<String> unlockedBefore) {
        PlayerProfile profile = plugin.profiles().get(player);
        RpgClass rc = plugin.classes().effective(profile);
        // Nothing happens without an effective class or with a non-positive amount.
        if (rc == null || amount <= 0) return;
        if (profile.getLevel() >= maxLevel()) return;

        // The snapshot precedes the gain so only subclasses this gain unlocks are announced;
        // callers that change the profile first can pass an earlier snapshot.
        if (unlockedBefore == null) unlockedBefore = availableSubclasses(player, profile);

        int oldLevel = profile.getLevel();
        double xp = profile.getXp() + amount;
        int level = oldLevel;
        // From level 1 with 0 XP, gaining 500 pays 100 to reach level 2 and 283 to reach level 3.
        // That leaves 117, short of the 520 level 3 needs.
        while (level < maxLevel() && xp >= xpRequired(level)) {
            xp -= xpRequired(level);
            level++;
        }
        if (level >= maxLevel()) xp = 0;
        profile.setXp(xp);

        if (level != oldLevel) {
            profile.setLevel(level);
            // onLevelUp gets the whole gained range, so a multi-level jump fires one event and
            // lists skills for every level crossed.
            onLevelUp(player, profile, rc, oldLevel, level);
        }
        plugin.hud().showXp(player, amount, rc, profile);
        // Checked on every gain, not only on level-ups.
        checkNewSubclasses(player, profile, unlockedBefore);
    }

    public void setLevel(Player player, int level) {
        PlayerProfile profile = plugin.profiles().get(player);
        int old = profile.getLevel();
        // Values above the cap are clamped and XP is reset; lower values are stored as given.
        profile.setLevel(Math.min(level, maxLevel()));
        profile.setXp(0);
        plugin.stats().apply(player);
        if (profile.getLevel() > old) {
            // Only a rise fires the event; no messages, heal or skill notices are sent here.
            Bukkit.getPluginManager().callEvent(new PlayerClassLevelUpEvent(player, old, profile.getLevel()));
        }
    }

    private void onLevelUp(Player player, PlayerProfile profile, RpgClass rc, int oldLevel, int newLevel) {
        // Stats are reapplied first so the heal below uses the new maximum health.
        plugin.stats().apply(player);
        // Healing to full and refilling mana happen unless leveling.level-up-heal is false.
        if (plugin.getConfig().getBoolean("leveling.level-up-heal", true)) {
            AttributeInstance max = player.getAttribute(Attribute.MAX_HEALTH);
            if (max != null) player.setHealth(max.getValue());
            profile.setMana(plugin.stats().maxMana(profile));
        }
        plugin.messages().send(player, "level-up", Text.ph("level", newLevel));
        player.showTitle(Title.title(
                plugin.messages().get("level-up-title", Text.ph("level", newLevel)),
                plugin.messages().get("level-up-subtitle", Text.ph("class", rc.name)),
                Title.Times.times(Duration.ofMillis(250), Duration.ofSeconds(2), Duration.ofMillis(500))));
        player.playSound(Sound.sound(Key.key("entity.player.levelup"), Sound.Source.PLAYER, 1f, 1.2f));
        player.getWorld().spawnParticle(Particle.TOTEM_OF_UNDYING,
                player.getLocation().add(0, 1, 0), 40, 0.4, 0.8, 0.4, 0.3);

        // Compétences débloquées dans la plage gagnée
        rc.skills().values().stream()
                .filter(s -> s.unlockLevel > oldLevel && s.unlockLevel <= newLevel)
                .forEach(s -> player.sendMessage(Text.mm("<light_purple>✦ Nouvelle compétence : ").append(Text.mm(s.name))));

        Bukkit.getPluginManager().callEvent(new PlayerClassLevelUpEvent(player, oldLevel, newLevel));
    }

    /**
     * Sous-classes de la classe de base dont toutes les exigences sont remplies
     * (vide sans classe ou si une sous-classe est déjà choisie).
     */
    public Set<String> availableSubclasses(Player player, PlayerProfile profile) {
        Set<String> out = new HashSet<>();
        // Empty once a subclass is chosen, so no further unlocks are announced.
        if (!profile.hasClass() || profile.getSubclassId() != null) return out;
        RpgClass base = plugin.classes().get(profile.getClassId());
        if (base == null) return out;
        for (RpgClass sub : base.subclasses().values()) {
            // allMatch on an empty requirement list is true, so a subclass without requirements is
            // always available.
            if (sub.requirements().stream().allMatch(r -> r.isMet(profile, player))) out.add(sub.id);
        }
        return out;
    }

    public void checkNewSubclasses(Player player, PlayerProfile profile, Set<String> before) {
        for (String id : availableSubclasses(player, profile)) {
            if (!before.contains(id)) {
                RpgClass sub = plugin.classes().get(id);
                plugin.messages().send(player, "subclass-unlocked", Text.ph("class", sub.name));
                player.playSound(Sound.sound(Key.key("ui.toast.challenge_complete"), Sound.Source.PLAYER, 0.8f, 1f));
            }
        }
    }
}
