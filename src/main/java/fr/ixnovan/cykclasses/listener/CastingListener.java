package fr.ixnovan.cykclasses.listener;

import fr.ixnovan.cykclasses.CykClasses;
import fr.ixnovan.cykclasses.skill.SkillBar;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;

/**
 * Mode incantation : les touches 1 à 8 lancent les sorts de la barre, la main reste sur le
 * dernier emplacement et les icônes ne quittent jamais leur place.
 */
public final class CastingListener implements Listener {

    private final CykClasses plugin;

    public CastingListener(CykClasses plugin) {
        this.plugin = plugin;
    }

    @EventHandler(ignoreCancelled = true)
    public void onHeld(PlayerItemHeldEvent event) {
        Player player = event.getPlayer();
        if (event.getNewSlot() >= SkillBar.SKILL_SLOTS || !plugin.skillBar().isActive(player)) return;
        // Cancelling sends the client back to HAND_SLOT, so the held item stays in hand.
        event.setCancelled(true);
        plugin.skills().castSlot(player, event.getNewSlot());
    }

    @EventHandler(ignoreCancelled = true)
    public void onClick(InventoryClickEvent event) {
        SkillBar bar = plugin.skillBar();
        // A number key swaps the clicked slot with that hotbar slot, so the icon may be the
        // hotbar one.
        int key = event.getHotbarButton();
        if (bar.isIcon(event.getCurrentItem()) || bar.isIcon(event.getCursor())
                || key >= 0 && bar.isIcon(event.getWhoClicked().getInventory().getItem(key))) {
            event.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onDrop(PlayerDropItemEvent event) {
        if (plugin.skillBar().isIcon(event.getItemDrop().getItemStack())) event.setCancelled(true);
    }

    @EventHandler(ignoreCancelled = true)
    public void onSwap(PlayerSwapHandItemsEvent event) {
        SkillBar bar = plugin.skillBar();
        if (bar.isIcon(event.getMainHandItem()) || bar.isIcon(event.getOffHandItem())) event.setCancelled(true);
    }

    /** Runs before ProgressListener (MONITOR) and while the drops can still be changed. */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onDeath(PlayerDeathEvent event) {
        plugin.skillBar().handleDeath(event.getPlayer(), event.getDrops(), event.getKeepInventory());
    }
}
