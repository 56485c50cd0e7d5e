package fr.ixnovan.cykclasses.listener;

import fr.ixnovan.cykclasses.CykClasses;
import fr.ixnovan.cykclasses.gui.Gui;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;

/** Route les clics des écrans du plugin et empêche d'en sortir des objets. */
public final class GuiListener implements Listener {

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        if (!(event.getInventory().getHolder() instanceof Gui gui)) return;
        // Cancelled for both halves of the window, so no item moves in or out of a screen.
        event.setCancelled(true);
        gui.click(event);
    }

    @EventHandler
    public void onDrag(InventoryDragEvent event) {
        if (event.getInventory().getHolder() instanceof Gui) event.setCancelled(true);
    }

    /**
     * Closing a creation step brings the same screen back a tick later, while the player is online
     * and it is still a creation step. A screen replaced by another one, or closed on disconnect,
     * does not come back.
     */
    @EventHandler
    public void onClose(InventoryCloseEvent event) {
        InventoryCloseEvent.Reason reason = event.getReason();
        if (reason != InventoryCloseEvent.Reason.OPEN_NEW && reason != InventoryCloseEvent.Reason.DISCONNECT
                && event.getInventory().getHolder() instanceof Gui gui && gui.isCreationStep()) {
            Player player = (Player) event.getPlayer();
            Bukkit.getScheduler().runTaskLater(CykClasses.instance(), () -> {
                if (player.isOnline() && gui.isCreationStep()) gui.open();
            }, 1L);
        }
    }
}
