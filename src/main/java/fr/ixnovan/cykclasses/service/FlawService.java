/*
 * Runs a repeating task that, for each online player in survival or adventure mode with an
 * effective class, reapplies the class's permanent potion effects, enforces equipment rules and
 * applies each of the class's flaws while flaw.active holds for that player. The periodic map
 * remembers, per player and per flaw, when periodic damage last fired. Entries for players no
 * longer online are dropped at the start of every pass. start cancels any running task first, so
 * calling it twice leaves a single timer.
 */
package fr.ixnovan.cykclasses.service;

import fr.ixnovan.cykclasses.CykClasses;
import fr.ixnovan.cykclasses.content.PermanentEffect;
import fr.ixnovan.cykclasses.data.PlayerProfile;
import fr.ixnovan.cykclasses.model.Flaw;
import fr.ixnovan.cykclasses.model.RpgClass;
import fr.ixnovan.cykclasses.util.Text;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitTask;

/** Applique les défauts (flaws) des classes de façon continue tant que la contrainte tient. */
public final class FlawService {

    private final CykClasses plugin;
    /**
     * This is null while stopped.
     */
    private BukkitTask task;
    /** Dernier déclenchement des flaws à dégâts périodiques, par joueur et par flaw. */
    private final Map<UUID, Map<Flaw, Long>> periodic = new HashMap<>();

    public FlawService(CykClasses plugin) {
        this.plugin = plugin;
    }

    public void start() {
        stop();
        // The first pass comes after 40 ticks, then one pass every 20 ticks, about once a second
        // at 20 ticks per second.
        task = Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 40L, 20L);
    }

    public void stop() {
        if (task != null) {
            task.cancel();
            task = null;
        }
    }

    /**
     * Only armour and the off hand are checked; the main hand is not.
     */
    private static final EquipmentSlot[] CHECKED = {EquipmentSlot.HEAD, EquipmentSlot.CHEST,
            EquipmentSlot.LEGS, EquipmentSlot.FEET, EquipmentSlot.OFF_HAND};

    private void tick() {
        periodic.keySet().removeIf(id -> Bukkit.getPlayer(id) == null);
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.getGameMode() == GameMode.CREATIVE || player.getGameMode() == GameMode.SPECTATOR) continue;
            PlayerProfile profile = plugin.profiles().getIfLoaded(player.getUniqueId());
            RpgClass rc = plugin.classes().effective(profile);
            if (rc == null) continue;

            // Effets permanents de la classe, réappliqués à chaque passage.
            for (PermanentEffect e : plugin.stats().effects(profile)) {
                // 100 ticks (5 s) outlasts the 20-tick period, so the effect never lapses between
                // passes; it is ambient, has no particles and shows its icon.
                player.addPotionEffect(new PotionEffect(e.type(), 100, e.amplifier(), true, false, true));
            }

            // Contrôle de l'équipement porté.
            plugin.items().enforceArmor(player, profile);
            plugin.gearListener().checkEquipment(player);
            long now = System.currentTimeMillis();
            for (Flaw f : plugin.stats().flaws(profile)) {
                switch (f.type) {
                    case EFFECT -> {
                        if (f.active(player)) {
                            for (PermanentEffect e : f.effects) {
                                // 60 ticks (3 s) bridges the one-second passes and runs out within
                                // 3 s once the flaw stops being active.
                                player.addPotionEffect(new PotionEffect(e.type(), 60, e.amplifier(), false, false, true));
                            }
                        }
                    }
                    case PERIODIC_DAMAGE -> {
                        Map<Flaw, Long> last = periodic.computeIfAbsent(player.getUniqueId(), k -> new HashMap<>());
                        long prev = last.getOrDefault(f, 0L);
                        // The interval in seconds becomes milliseconds, less 50 ms of slack so
                        // timer jitter does not slip a firing to the next pass. For example, an
                        // interval of 3 gives 2950 ms, so the flaw fires every third pass. Because
                        // prev defaults to 0, the first active pass fires at once.
                        if (now - prev >= (long) (f.interval * 1000) - 50 && f.active(player)) {
                            last.put(f, now);
                            if (f.damage > 0) player.damage(f.damage);
                            // Taking the max keeps any longer burn already running.
                            if (f.fireTicks > 0) player.setFireTicks(Math.max(player.getFireTicks(), f.fireTicks));
                        }
                    }
                    case FORBIDDEN_ARMOR -> {
                        if (f.active(player)) enforceArmor(player, f);
                    }
                    case WATER_WEAKNESS -> {
                        if (player.isInWater() && f.active(player)) {
                            player.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 60, 0, false, false, true));
                            player.addPotionEffect(new PotionEffect(PotionEffectType.WEAKNESS, 60, 0, false, false, true));
                        }
                    }
                    case SUNLIGHT_WEAKNESS -> {
                        Block b = player.getLocation().getBlock();
                        // This needs full sky light (15) at the player's block, in daytime, with
                        // no storm.
                        if (player.getWorld().isDayTime() && b.getLightFromSky() >= 15
                                && !player.getWorld().hasStorm() && f.active(player)) {
                            player.addPotionEffect(new PotionEffect(PotionEffectType.WEAKNESS, 60, 0, false, false, true));
                        }
                    }
                }
            }
        }
    }

    /** Retire tout objet interdit équipé : rangé dans l'inventaire, ou jeté au sol s'il n'y a pas de place. */
    private void enforceArmor(Player player, Flaw flaw) {
        PlayerInventory inv = player.getInventory();
        for (EquipmentSlot slot : CHECKED) {
            ItemStack item = inv.getItem(slot);
            if (item == null || item.getType().isAir() || !flaw.matches(item.getType())) continue;
            // The slot is emptied before addItem so the item is not duplicated; addItem returns
            // what did not fit, and that is dropped at the player's feet.
            inv.setItem(slot, null);
            HashMap<Integer, ItemStack> left = inv.addItem(item);
            left.values().forEach(rest -> player.getWorld().dropItemNaturally(player.getLocation(), rest));
            // The shown name is the material key with underscores replaced by spaces, e.g.
            // iron_helmet becomes "iron helmet".
            plugin.messages().send(player, "flaw-forbidden-armor",
                    Text.ph("item", item.getType().getKey().getKey().replace('_', ' ')));
        }
    }
}
