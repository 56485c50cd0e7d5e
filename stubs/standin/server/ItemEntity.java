// Stand-in server: loads this plug-in as Paper does and drives it from a console; not a Minecraft server.
package standin.server;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

/** An item on the ground: after half a second, a player within about a block picks it up. */
final class ItemEntity extends EntityImpl implements Item {

    private final ItemStack item;
    private int pickupDelay = 10;

    ItemEntity(StandinServer server, Location location, ItemStack item) {
        super(server, EntityType.ITEM, location);
        this.item = item;
    }

    @Override
    void tick() {
        super.tick();
        if (pickupDelay > 0 && --pickupDelay > 0) return;
        for (PlayerImpl p : server.online()) {
            Location l = p.location;
            if (p.isDead() || p.gameMode == GameMode.SPECTATOR || Math.abs(l.getX() - location.getX()) > 1.3
                    || Math.abs(l.getZ() - location.getZ()) > 1.3 || location.getY() < l.getY() - 0.5
                    || location.getY() > l.getY() + 2.3) continue;
            ItemStack rest = p.inventory.addItem(item).get(0);
            if (rest == null) {
                remove();
                return;
            }
            item.setAmount(rest.getAmount());
        }
    }

    @Override
    public ItemStack getItemStack() { return item; }
}
