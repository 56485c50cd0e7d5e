/*
 * Enforces job restrictions and pays job XP for breaking, placing, crafting, block interaction,
 * fishing, breeding, taming, enchanting, brewing and smelting. Most actions have two handlers: a
 * LOW one calls blocked, which cancels the event when a matching rule is not met, and a MONITOR
 * one, skipped for cancelled events, pays the reward. Breeding, taming and enchanting instead pay
 * one tick later from a scheduled task, and only if the event is still not cancelled. Placed
 * blocks get a metadata mark so that breaking them pays nothing. The last allowed user of each
 * brewing stand is stored so brews can be credited to them.
 */
package fr.ixnovan.cykclasses.listener;

import fr.ixnovan.cykclasses.CykClasses;
import fr.ixnovan.cykclasses.content.Job;
import fr.ixnovan.cykclasses.content.JobRule;
import fr.ixnovan.cykclasses.data.PlayerProfile;
import fr.ixnovan.cykclasses.util.Text;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.data.Ageable;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.enchantment.EnchantItemEvent;
import org.bukkit.event.entity.EntityBreedEvent;
import org.bukkit.event.entity.EntityTameEvent;
import org.bukkit.event.inventory.BrewEvent;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.inventory.FurnaceExtractEvent;
import org.bukkit.event.player.PlayerFishEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.metadata.FixedMetadataValue;

/**
 * Applique les règles de métiers : annulation (restriction) et récompense en XP.
 */
public final class JobListener implements Listener {

    /**
     * Metadata key set by onPlaceMark on placed non-ageable blocks and removed by onBreakXp.
     */
    private static final String PLACED = "cyk_placed";

    private final CykClasses plugin;
    /**
     * Time in milliseconds of the last restriction message sent to each player, read and updated
     * by canMessage.
     */
    private final Map<UUID, Long> lastMessage = new HashMap<>();

    /** Pour suivre qui utilise quel poste de potions (propriétaire des potions créées). */
    private final Map<Location, UUID> brewers = new HashMap<>();

    public JobListener(CykClasses plugin) {
        this.plugin = plugin;
    }

    /** Restreint l'action si le métier du joueur ne la couvre pas. Retourne true si bloqué. */
    private boolean blocked(Player player, JobRule.Action action, String target, Cancellable event) {
        // Creative mode, the bypass permission, a disabled jobs module or an unloaded profile all
        // let the action through without checking any rule.
        if (player.getGameMode() == GameMode.CREATIVE || player.hasPermission("cykclasses.bypass.jobs")
                || !plugin.modules().jobs()) return false;
        PlayerProfile p = plugin.profiles().getIfLoaded(player.getUniqueId());
        if (p == null) return false;

        // Rules are checked in content order, and a matching rule the player meets is skipped, so
        // the first matching rule they fail cancels the event. For example, with rule A (miner,
        // level 5) then rule B (farmer), both matching STONE, a level 6 miner passes A but is
        // blocked by B.
        for (JobRule rule : plugin.content().jobRules()) {
            if (rule.action() != action || !rule.matches(target)) continue;
            boolean hasJob = p.getJobId() != null && rule.jobs().contains(p.getJobId());
            int level = plugin.jobs().level(p);
            if (hasJob && level >= rule.minLevel()) continue; // autorisé par cette règle
            event.setCancelled(true);
            // The event is already cancelled here, so a suppressed message still blocks the
            // action.
            if (canMessage(player)) {
                if (rule.message() != null) {
                    plugin.messages().send(player, "item-restricted-custom", Text.ph("message", rule.message()));
                } else if (hasJob) {
                    plugin.messages().send(player, "job.need-level",
                            Text.ph("level", rule.minLevel()), Text.ph("current", level));
                } else {
                    List<String> names = new ArrayList<>();
                    for (String id : rule.jobs()) {
                        Job j = plugin.content().job(id);
                        // Job ids with no loaded job are shown as the raw id.
                        names.add(j == null ? id : Text.plain(j.name()));
                    }
                    // The suffix is added only when minLevel is above 1, with <level> in the raw
                    // template replaced by it; minLevel 3 gives the job names, a space, then the
                    // suffix holding 3.
                    String lvl = rule.minLevel() > 1
                            ? " " + plugin.messages().raw("job.level-suffix").replace("<level>", String.valueOf(rule.minLevel()))
                            : "";
                    plugin.messages().send(player, "job.restricted",
                            Text.ph("jobs", String.join(", ", names) + lvl));
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Returns true and records the time when the player has no earlier message or at least 1500 ms
     * have passed. A refused call does not update the time: after a message at t=0, t=1000 is
     * refused and t=1500 is allowed.
     */
    private boolean canMessage(Player player) {
        long now = System.currentTimeMillis();
        Long last = lastMessage.get(player.getUniqueId());
        if (last != null && now - last < 1500) return false;
        lastMessage.put(player.getUniqueId(), now);
        return true;
    }

    // ===== Annulation =====

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent e) {
        // The return value is not needed; cancelling the event is the effect, and it stops
        // onBreakXp from running.
        blocked(e.getPlayer(), JobRule.Action.BREAK, e.getBlock().getType().name(), e);
    }

    /** Pas d'XP pour les blocs posés par un joueur ni pour les cultures pas encore mûres. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBreakXp(BlockBreakEvent e) {
        // A marked block pays nothing, and the mark is removed so the next block at this position
        // is judged on its own.
        if (e.getBlock().hasMetadata(PLACED)) {
            // The mark stays on the position, so it goes with the block it was set for.
            e.getBlock().removeMetadata(PLACED, plugin);
            return;
        }
        // Crops below their maximum age pay nothing; wheat at age 7 of 7 pays, at age 5 it does
        // not.
        if (e.getBlock().getBlockData() instanceof Ageable age && age.getAge() < age.getMaximumAge()) {
            return;
        }
        plugin.jobs().reward(e.getPlayer(), JobRule.Action.BREAK, e.getBlock().getType().name(), 1);
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent e) {
        blocked(e.getPlayer(), JobRule.Action.PLACE, e.getBlockPlaced().getType().name(), e);
    }

    /** Marque le bloc posé pour qu'il ne rapporte pas d'XP une fois cassé (sauf les cultures, payées mûres). */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlaceMark(BlockPlaceEvent e) {
        // Ageable blocks are left unmarked so that crops planted by players still pay once they
        // are fully grown.
        if (!(e.getBlockPlaced().getBlockData() instanceof Ageable)) {
            e.getBlockPlaced().setMetadata(PLACED, new FixedMetadataValue(plugin, true));
        }
        plugin.jobs().reward(e.getPlayer(), JobRule.Action.PLACE, e.getBlockPlaced().getType().name(), 1);
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onCraft(CraftItemEvent e) {
        if (!(e.getWhoClicked() instanceof Player p)) return;
        // The rule target is the recipe's result type.
        blocked(p, JobRule.Action.CRAFT, e.getRecipe().getResult().getType().name(), e);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onCraftXp(CraftItemEvent e) {
        if (!(e.getWhoClicked() instanceof Player p)) {
            return;
        }
        ItemStack result = e.getRecipe().getResult();
        // The reward amount is 1 per craft event, whatever the size of the result stack.
        plugin.jobs().reward(p, JobRule.Action.CRAFT, result.getType().name(), 1);
    }

    /**
     * Without ignoreCancelled this handler also runs on events already cancelled by others, and
     * blocked can still cancel them.
     */
    @EventHandler(priority = EventPriority.LOW)
    public void onInteract(PlayerInteractEvent e) {
        // Only right-clicks on a block are checked; air clicks and left-clicks pass through.
        if (e.getAction() != Action.RIGHT_CLICK_BLOCK || e.getClickedBlock() == null) return;
        Material type = e.getClickedBlock().getType();
        // Exception : pas de déclenchement en shift tenant un bloc (pose de blocs possible).
        if (e.getPlayer().isSneaking() && e.getItem() != null && e.getItem().getType().isBlock()) return;

        // Only an allowed brewing stand interaction records the player, replacing whoever used
        // that stand before.
        if (!blocked(e.getPlayer(), JobRule.Action.INTERACT_BLOCK, type.name(), e)) {
            if (type == Material.BREWING_STAND) {
                brewers.put(e.getClickedBlock().getLocation(), e.getPlayer().getUniqueId());
            }
        }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onFish(PlayerFishEvent e) {
        // FISHING is the cast state, so blocking it stops the rod from being cast.
        if (e.getState() == PlayerFishEvent.State.FISHING) {
            blocked(e.getPlayer(), JobRule.Action.FISH, "ANY", e);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onFishXp(PlayerFishEvent e) {
        if (e.getState() != PlayerFishEvent.State.CAUGHT_FISH) {
            return;
        }
        // The target is the caught item's type, or ANY when the catch is not an item entity.
        String target = e.getCaught() instanceof Item item ? item.getItemStack().getType().name() : "ANY";
        plugin.jobs().reward(e.getPlayer(), JobRule.Action.FISH, target, 1);
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onBreed(EntityBreedEvent e) {
        if (!(e.getBreeder() instanceof Player p)) return;
        if (blocked(p, JobRule.Action.BREED, e.getEntityType().name(), e)) return;
        // Deferred one tick; the isCancelled check keeps a handler that cancels the event after
        // this LOW one from still getting the reward paid.
        Bukkit.getScheduler().runTask(plugin, () -> {
            if (!e.isCancelled()) {
                plugin.jobs().reward(p, JobRule.Action.BREED, e.getEntityType().name(), 1);
            }
        });
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onTame(EntityTameEvent e) {
        if (!(e.getOwner() instanceof Player p)) return;
        // Same deferral as breeding: the reward is dropped if the tame ends up cancelled.
        if (blocked(p, JobRule.Action.TAME, e.getEntityType().name(), e)) return;
        Bukkit.getScheduler().runTask(plugin, () -> {
            if (!e.isCancelled()) {
                plugin.jobs().reward(p, JobRule.Action.TAME, e.getEntityType().name(), 1);
            }
        });
    }

    /**
     * Bloque l'enchantement si une règle l'interdit au joueur ; sinon récompense
     * selon le coût en niveaux.
     */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onEnchant(EnchantItemEvent e) {
        if (blocked(e.getEnchanter(), JobRule.Action.ENCHANT, e.getItem().getType().name(), e)) {
            return;
        }
        Player p = e.getEnchanter();
        // The cost is read before scheduling, and Math.max makes the reward at least 1 even for a
        // cost of 0.
        int cost = e.getExpLevelCost();
        Bukkit.getScheduler().runTask(plugin, () -> {
            if (!e.isCancelled()) {
                plugin.jobs().reward(p, JobRule.Action.ENCHANT, e.getItem().getType().name(), Math.max(1, cost));
            }
        });
    }

    // ===== Récompenses d'XP =====

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBrew(BrewEvent e) {
        // Only stands opened through an allowed interaction are credited, and the stored player
        // must be online.
        UUID uuid = brewers.get(e.getBlock().getLocation());
        Player p = uuid == null ? null : Bukkit.getPlayer(uuid);
        if (p == null) return;
        int potions = 0;
        // The reward amount is the number of non-empty result slots: three filled bottles give 3,
        // and no results give 0.
        for (ItemStack it : e.getResults()) {
            if (it != null && !it.getType().isAir()) potions++;
        }
        plugin.jobs().reward(p, JobRule.Action.BREW, "ANY", potions);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onSmelt(FurnaceExtractEvent e) {
        PlayerProfile p = plugin.profiles().getIfLoaded(e.getPlayer().getUniqueId());
        if (p == null) return;
        // pas d'XP de four si une règle de cuisson ne couvre pas le métier du joueur
        for (JobRule rule : plugin.content().jobRules()) {
            // Unlike blocked, a failed smelting rule does not stop the extraction; it only removes
            // the vanilla XP drop and skips the job reward.
            if (rule.action() == JobRule.Action.SMELT && rule.matches(e.getItemType().name())) {
                if (p.getJobId() != null && rule.jobs().contains(p.getJobId()) && plugin.jobs().level(p) >= rule.minLevel()) {
                    continue;
                }
                e.setExpToDrop(0);
                return;
            }
        }
        // The reward amount is the number of items taken out.
        plugin.jobs().reward(e.getPlayer(), JobRule.Action.SMELT, e.getItemType().name(), e.getItemAmount());
    }
}
