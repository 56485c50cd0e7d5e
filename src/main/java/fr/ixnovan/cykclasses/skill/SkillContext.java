package fr.ixnovan.cykclasses.skill;

import fr.ixnovan.cykclasses.CykClasses;
import fr.ixnovan.cykclasses.data.PlayerProfile;
import fr.ixnovan.cykclasses.model.SkillDefinition;
import fr.ixnovan.cykclasses.service.CombatService;

import java.util.Set;
import java.util.function.Consumer;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.sound.Sound;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

/**
 * Contexte fourni à une compétence au moment du lancer. Regroupe tout ce qui est
 * utile à un effet pour ne pas réinterroger les services depuis chaque classe.
 *
 * Les valeurs numériques (dégâts, portée…) se lisent dans {@link #def}.
 */
public record SkillContext(CykClasses plugin, Player player, PlayerProfile profile, SkillDefinition def) {

    public CombatService combat() {
        return plugin.combat();
    }

    /** Paramètres traités comme de la puissance par les modificateurs de sorts. */
    private static final Set<String> POWER_KEYS =
            Set.of("damage", "amount", "damage-per-second", "counter-damage", "bonus-health");

    /**
     * Lit un paramètre numérique de la définition ; les paramètres de puissance
     * sont multipliés par le multiplicateur de dégâts du sort pour ce joueur.
     */
    public double d(String key, double def) {
        // Uses this.def because the parameter def is only the default value.
        double v = this.def.d(key, def);
        if (POWER_KEYS.contains(key)) {
            // Example: damage 10 with a multiplier of 1.2 gives 12. Non-power keys (range...) are
            // not affected.
            v *= plugin.stats().skillMod(profile, this.def.id).damageMultiplier();
        }
        return v;
    }

    /**
     * No multiplier applies to integer parameters, even power keys.
     */
    public int i(String key, int def) {
        return this.def.i(key, def);
    }

    public void sound(String key, float volume, float pitch) {
        sound(player.getLocation(), key, volume, pitch);
    }

    public void sound(Location loc, String key, float volume, float pitch) {
        loc.getWorld().playSound(
                Sound.sound(Key.key(key), Sound.Source.PLAYER, volume, pitch),
                loc.getX(), loc.getY(), loc.getZ());
    }

    /** Exécute {@code tick} avec l'index, {@code times} fois toutes les {@code period} ticks. */
    public BukkitTask repeat(long delay, long period, int times, Consumer<Integer> tick) {
        // Arrays so the lambda can mutate the counter and reach its own task.
        int[] count = {0};
        BukkitTask[] holder = new BukkitTask[1];
        holder[0] = plugin.getServer().getScheduler().runTaskTimer(plugin, () -> {
            // Stops after exactly times calls (indexes 0..times-1), or as soon as the player logs
            // off.
            if (count[0] >= times || !player.isOnline()) {
                holder[0].cancel();
                return;
            }
            tick.accept(count[0]++);
        }, delay, period);
        return holder[0];
    }

    public void later(long delay, Runnable task) {
        plugin.getServer().getScheduler().runTaskLater(plugin, task, delay);
    }

    public void noTarget() {
        plugin.messages().actionBar(player, "skill-no-target");
    }
}
