// Stand-in server: loads this plug-in as Paper does and drives it from a console; not a Minecraft server.
package standin.server;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/**
 * A window: the open inventory on top (raw slots from 0), then the player's slots 9-35 and its
 * hotbar 0-8. With nothing open, the window is the player's own inventory, raw slot = its slot.
 */
final class ViewImpl implements InventoryView {

    final PlayerImpl player;
    final Inventory top;

    ViewImpl(PlayerImpl player, Inventory top) {
        this.player = player;
        this.top = top;
    }

    private boolean own() {
        return top == player.inventory;
    }

    @Override
    public Inventory getTopInventory() { return top; }

    @Override
    public Inventory getBottomInventory() { return player.inventory; }

    @Override
    public HumanEntity getPlayer() { return player; }

    @Override
    public ItemStack getCursor() { return player.cursor; }

    @Override
    public void setCursor(ItemStack item) { player.setItemOnCursor(item); }

    @Override
    public Inventory getInventory(int rawSlot) {
        if (rawSlot < 0) return null;
        if (own()) return rawSlot < top.getSize() ? top : null;
        return rawSlot < top.getSize() ? top : rawSlot < top.getSize() + 36 ? player.inventory : null;
    }

    @Override
    public int convertSlot(int rawSlot) {
        if (own() || rawSlot < top.getSize()) return rawSlot;
        int s = rawSlot - top.getSize();
        return s < 27 ? s + 9 : s - 27;
    }
}
