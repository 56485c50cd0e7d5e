package fr.ixnovan.cykclasses.listener;

import fr.ixnovan.cykclasses.CykClasses;
import fr.ixnovan.cykclasses.content.Job;
import fr.ixnovan.cykclasses.data.PlayerProfile;
import fr.ixnovan.cykclasses.gui.JewelerGui;
import fr.ixnovan.cykclasses.service.GearService;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * Forge et gemmes : pièces de qualité des métiers de forge, gemmes brutes trouvées en minant,
 * sertissage dans l'inventaire, tailleur de gemmes, et stats de l'équipement porté.
 */
public final class GearListener implements Listener {

    private final CykClasses plugin;
    /** Dernière signature d'équipement vue, par joueur. */
    private final Map<UUID, Integer> signatures = new HashMap<>();

    public GearListener(CykClasses plugin) {
        this.plugin = plugin;
    }

    /**
     * Called every second by FlawService. The first check applies the stats too, so gear changed
     * between the join and that check is counted.
     */
    public void checkEquipment(Player player) {
        int signature = plugin.gear().signature(player);
        Integer last = signatures.put(player.getUniqueId(), signature);
        if (last == null || last != signature) plugin.stats().apply(player);
    }

    public void forget(UUID uuid) {
        signatures.remove(uuid);
    }

    /** Runs after JobListener (LOW), so a craft its rules refuse is never forged. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onCraft(CraftItemEvent event) {
        if (!(event.getWhoClicked() instanceof Player player) || !plugin.modules().jobs()) return;
        PlayerProfile profile = plugin.profiles().getIfLoaded(player.getUniqueId());
        ItemStack result = event.getCurrentItem();
        if (profile == null || result == null || !plugin.gear().isQualityCraft(profile.getJobId(), result.getType())) {
            return;
        }
        Job.BonusTotal bonus = plugin.jobs().bonus(profile, result.getType().name());
        event.setCurrentItem(plugin.gear().forge(result.clone(), player,
                plugin.jobs().level(profile) + bonus.rarityLevels(), null, bonus.power()));
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        PlayerProfile profile = plugin.profiles().getIfLoaded(event.getPlayer().getUniqueId());
        if (profile == null || !plugin.modules().gems()) return;
        Material type = event.getBlock().getType();
        GearService.Gem gem = plugin.gear().rollGemDrop(profile.getJobId(), plugin.jobs().level(profile), type,
                plugin.jobs().bonus(profile, type.name()).gemChance());
        if (gem == null) return;
        Location loc = event.getBlock().getLocation();
        loc.getWorld().dropItemNaturally(loc, plugin.gear().createRawGem(gem, 1));
    }

    /** Gemme posée (clic gauche ou droit) sur un objet de l'inventaire du joueur : sertissage. */
    @EventHandler(ignoreCancelled = true)
    public void onSocket(InventoryClickEvent event) {
        ItemStack gem = event.getCursor();
        ItemStack target = event.getCurrentItem();
        // A gem clicked on another gem stacks or swaps as usual.
        if (event.getClick() != ClickType.LEFT && event.getClick() != ClickType.RIGHT || !plugin.modules().gems()
                || !(event.getClickedInventory() instanceof PlayerInventory)
                || plugin.gear().gemId(gem) == null || target == null || target.isEmpty()
                || plugin.gear().gemId(target) != null) return;
        event.setCancelled(true);
        HumanEntity who = event.getWhoClicked();
        GearService.SocketResult result = plugin.gear().socket(target, gem);
        if (result == GearService.SocketResult.OK) {
            // One gem of the stack is used; the new gem stats count at the next equipment check.
            gem.setAmount(gem.getAmount() - 1);
            who.setItemOnCursor(gem.getAmount() > 0 ? gem : null);
            event.setCurrentItem(target);
        }
        plugin.messages().send(who, "socket." + result.name().toLowerCase(Locale.ROOT));
    }

    /** Le poste de taillage ouvre le joaillier à la place de son écran habituel. */
    @EventHandler(ignoreCancelled = true)
    public void onStation(PlayerInteractEvent event) {
        Block block = event.getClickedBlock();
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK || block == null || !plugin.modules().gems()
                || !plugin.gear().isStation(block.getType())) return;
        PlayerProfile profile = plugin.profiles().getIfLoaded(event.getPlayer().getUniqueId());
        if (profile == null || !plugin.gear().canRefine(profile.getJobId())) return;
        // Both hands fire the event; both are cancelled, the screen opens once.
        event.setCancelled(true);
        if (event.getHand() == EquipmentSlot.HAND) new JewelerGui(plugin, event.getPlayer()).open();
    }
}
