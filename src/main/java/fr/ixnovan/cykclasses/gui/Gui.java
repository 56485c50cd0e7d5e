package fr.ixnovan.cykclasses.gui;

import fr.ixnovan.cykclasses.CykClasses;
import fr.ixnovan.cykclasses.util.ItemBuilder;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/**
 * Base des écrans du plugin : un inventaire propre au joueur, redessiné par {@link #build()} à
 * chaque {@link #open()}, et un gestionnaire de clic par case (routé par GuiListener).
 */
public abstract class Gui implements InventoryHolder {

    protected final CykClasses plugin;
    protected final Player viewer;
    private final Inventory inventory;
    /** Click handlers by slot, refilled by every build(). */
    private final Map<Integer, Consumer<InventoryClickEvent>> handlers = new HashMap<>();

    /**
     * The inventory is created here but left empty: build() runs only in open(), since subclasses
     * assign their own fields after this constructor.
     */
    protected Gui(CykClasses plugin, Player viewer, int rows, Component title) {
        this.plugin = plugin;
        this.viewer = viewer;
        this.inventory = Bukkit.createInventory(this, rows * 9, title);
    }

    /** Remplit l'écran ; appelé à chaque ouverture. */
    protected abstract void build();

    /** Module dont dépend l'écran ; coupé, l'écran ne s'ouvre pas. */
    protected boolean moduleEnabled() {
        return true;
    }

    /** Vrai si l'écran est une étape de création : le fermer le rouvre. */
    public boolean isCreationStep() {
        return false;
    }

    /**
     * Shows the screen, or redraws it in place when the viewer already has it open, so no close
     * event fires. It is opened before build() so a build() that closes the inventory (nothing to
     * show) closes this screen.
     */
    public void open() {
        if (!moduleEnabled()) return;
        if (viewer.getOpenInventory().getTopInventory() != inventory) viewer.openInventory(inventory);
        inventory.clear();
        handlers.clear();
        build();
    }

    /** Place un objet ; {@code onClick} peut être null (objet décoratif). */
    protected void set(int slot, ItemStack item, Consumer<InventoryClickEvent> onClick) {
        inventory.setItem(slot, item);
        handlers.put(slot, onClick);
    }

    /** Remplit les cases encore vides avec une vitre. */
    protected void frame() {
        ItemStack filler = new ItemBuilder(Material.BLACK_STAINED_GLASS_PANE).name(" ").build();
        for (int i = 0; i < inventory.getSize(); i++) {
            if (inventory.getItem(i) == null) inventory.setItem(i, filler);
        }
    }

    /** Runs the handler of the clicked slot, if any; slots of the player's own inventory have none. */
    public void click(InventoryClickEvent event) {
        Consumer<InventoryClickEvent> handler = handlers.get(event.getRawSlot());
        if (handler != null) handler.accept(event);
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
