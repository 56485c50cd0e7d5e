/*
 * Runs skills by their type: each skill group registers its executors into one map keyed by the
 * upper-cased type when the service is built. A cast checks, in order, that the player is alive,
 * the unlock level, the cooldown, the mana cost after a cancellable SkillCastEvent, the health
 * cost and that an executor exists. Mana, health, the cooldown and usage counters are charged only
 * when the executor returns true. The skill bar is then updated, and cast-mode switching is handed
 * to SkillBar.
 */
package fr.ixnovan.cykclasses.skill;

import fr.ixnovan.cykclasses.CykClasses;
import fr.ixnovan.cykclasses.api.event.SkillCastEvent;
import fr.ixnovan.cykclasses.content.SkillMod;
import fr.ixnovan.cykclasses.data.PlayerProfile;
import fr.ixnovan.cykclasses.model.RpgClass;
import fr.ixnovan.cykclasses.model.SkillDefinition;
import fr.ixnovan.cykclasses.skill.impl.ArcherSkills;
import fr.ixnovan.cykclasses.skill.impl.AssassinSkills;
import fr.ixnovan.cykclasses.skill.impl.ClericSkills;
import fr.ixnovan.cykclasses.skill.impl.MageSkills;
import fr.ixnovan.cykclasses.skill.impl.MythicSkills;
import fr.ixnovan.cykclasses.skill.impl.WarriorSkills;
import fr.ixnovan.cykclasses.util.Text;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.sound.Sound;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Exécution des compétences, indexées par leur "type".
 *
 * Ce service garde le flux commun des lancers : niveau requis, cooldown, coût en
 * mana (ajustable via {@link SkillCastEvent}), coût en vie, puis exécution.
 */
public final class SkillService {

    private final CykClasses plugin;
    /**
     * Keys are stored upper-cased with Locale.ROOT, so "fireball" and "FIREBALL" name the same
     * entry.
     */
    private final Map<String, SkillExecutor> executors = new HashMap<>();

    public SkillService(CykClasses plugin) {
        this.plugin = plugin;
        WarriorSkills.register(this);
        MageSkills.register(this);
        ArcherSkills.register(this);
        AssassinSkills.register(this);
        ClericSkills.register(this);
        MythicSkills.register(this);
    }

    /**
     * Registering a type that already exists replaces its earlier executor.
     */
    public void register(String type, SkillExecutor executor) {
        executors.put(type.toUpperCase(Locale.ROOT), executor);
    }

    public boolean hasType(String type) {
        return executors.containsKey(type.toUpperCase(Locale.ROOT));
    }

    /** Types enregistrés (lecture seule). */
    public Map<String, SkillExecutor> types() {
        // This is a read-only view over the live map, so later registrations show up in it.
        return Collections.unmodifiableMap(executors);
    }

    /** Compétences de la classe effective du joueur. */
    public List<SkillDefinition> skillsOf(PlayerProfile profile) {
        RpgClass rc = plugin.classes().effective(profile);
        // The list follows the order of rc.skills().values(), the same order SkillBar uses to lay
        // out icons, so a slot index here matches the icon at that slot.
        return rc == null ? List.of() : new ArrayList<>(rc.skills().values());
    }

    public SkillDefinition find(PlayerProfile profile, String id) {
        RpgClass rc = plugin.classes().effective(profile);
        if (rc == null || id == null) return null;
        // Ids are matched in lower case; a null id returns null before lowercasing is attempted.
        return rc.skills().get(id.toLowerCase(Locale.ROOT));
    }

    /** Lance la compétence placée à un index de la barre du mode incantation. */
    public boolean castSlot(Player player, int index) {
        PlayerProfile profile = plugin.profiles().get(player);
        List<SkillDefinition> skills = skillsOf(profile);
        // An out-of-range index, including any index for a class with no skills, fails silently
        // with no message.
        if (index < 0 || index >= skills.size()) return false;
        return cast(player, skills.get(index));
    }

    /** Lance une compétence à partir de son identifiant. */
    public boolean cast(Player player, String id) {
        PlayerProfile profile = plugin.profiles().get(player);
        // The class check comes before the lookup, so a player without a class gets "no-class"
        // rather than "skill-unknown".
        if (!profile.hasClass()) {
            plugin.messages().send(player, "no-class");
            return false;
        }
        SkillDefinition def = find(profile, id);
        if (def == null) {
            plugin.messages().send(player, "skill-unknown", Text.ph("skill", id));
            return false;
        }
        return cast(player, def);
    }

    public boolean cast(Player player, SkillDefinition def) {
        PlayerProfile profile = plugin.profiles().get(player);
        if (player.isDead()) return false;

        if (profile.getLevel() < def.unlockLevel) {
            plugin.messages().actionBar(player, "skill-locked",
                    Text.ph("skill", def.name), Text.ph("level", def.unlockLevel));
            return false;
        }

        long now = System.currentTimeMillis();
        long cdEnd = profile.getCooldownEnd(def.id);
        // Remaining time is shown in tenths rounded up: 1234 ms gives ceil(12.34) = 13, shown as
        // 1.3.
        if (cdEnd > now) {
            plugin.messages().actionBar(player, "skill-cooldown",
                    Text.ph("skill", def.name),
                    Text.ph("time", Text.format(Math.ceil((cdEnd - now) / 100.0) / 10.0)));
            fail(player);
            return false;
        }

        // The base mana cost is scaled by the player's mana multiplier before listeners see it: a
        // cost of 20 with a multiplier of 0.5 gives 10. A cancelled event returns false with no
        // message or sound.
        SkillMod skillMod = plugin.stats().skillMod(profile, def.id);
        SkillCastEvent event = new SkillCastEvent(player, def,
                def.manaCost * skillMod.manaMultiplier());
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) return false;
        double cost = event.getManaCost();

        // The cost checked and later charged is the one listeners left in the event, not the
        // definition's.
        if (profile.getMana() < cost) {
            plugin.messages().actionBar(player, "skill-no-mana",
                    Text.ph("skill", def.name), Text.ph("cost", Text.format(cost)));
            fail(player);
            return false;
        }

        // Le coût en vie ne doit pas pouvoir tuer le lanceur.
        if (def.healthCost > 0 && player.getHealth() <= def.healthCost) {
            plugin.messages().actionBar(player, "skill-no-health", Text.ph("skill", def.name));
            fail(player);
            return false;
        }

        SkillExecutor executor = executors.get(def.type);
        if (executor == null) {
            // The message shows the skill's type rather than its name, because it is the type that
            // has no executor.
            plugin.messages().send(player, "skill-unknown", Text.ph("skill", def.type));
            return false;
        }

        boolean ok;
        try {
            ok = executor.cast(new SkillContext(plugin, player, profile, def));
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, "Erreur pendant la compétence " + def.id, e);
            return false;
        }
        if (!ok) return false;

        // Reached only after a successful cast, so cooldown, mana and health are charged together.
        profile.setMana(profile.getMana() - cost);
        if (cost > 0) profile.addCounter("mana_spent", cost);
        if (def.healthCost > 0) player.setHealth(Math.max(1, player.getHealth() - def.healthCost));
        // Cooldown is seconds times the cooldown multiplier, in milliseconds: 8 s × 0.75 gives now
        // + 6000.
        profile.setCooldownEnd(def.id, now + (long) (def.cooldown * skillMod.cooldownMultiplier() * 1000));

        // Les sous-classes rendues disponibles par cette utilisation sont signalées.
        Set<String> before = plugin.levels().availableSubclasses(player, profile);
        // The available-subclass snapshot must be taken before the use is counted, so the check
        // can report only subclasses this cast newly unlocks.
        profile.addSkillUse(def.id);
        plugin.levels().checkNewSubclasses(player, profile, before);
        profile.touchCastActivity();

        // showCooldown starts the native cooldown on the cast icon, then refresh rebuilds the
        // icons so their counts show the new remaining seconds.
        plugin.skillBar().showCooldown(player, def);
        plugin.skillBar().refresh(player);
        return true;
    }

    private void fail(Player player) {
        player.playSound(Sound.sound(Key.key("block.note_block.bass"), Sound.Source.PLAYER, 0.6f, 0.6f));
    }

    // --------------------------------------------------------------
    // Mode incantation (barre d'objets remplacée par les sorts).
    // Le détail (slots, icônes, récupération après crash) est dans SkillBar.
    // --------------------------------------------------------------

    public void toggleCastMode(Player player) {
        plugin.skillBar().toggle(player);
    }

    public void setCastMode(Player player, boolean on) {
        if (on) plugin.skillBar().enter(player);
        else plugin.skillBar().exit(player, true);
    }
}
