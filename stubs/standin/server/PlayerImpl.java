// Stand-in server: loads this plug-in as Paper does and drives it from a console; not a Minecraft server.
package standin.server;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.title.Title;

import org.bukkit.GameMode;
import org.bukkit.attribute.Attribute;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.scoreboard.Scoreboard;

/**
 * A player, kept by the server after a quit as its saved data. Its UUID comes from its name (as
 * on an offline-mode server), permissions default to its op flag, and a death is followed at
 * once by the respawn. What it sees prints as "[name] …": chat as is, the rest tagged, and the
 * open inventory, the sidebar and the boss bars each time they change.
 */
final class PlayerImpl extends LivingImpl implements Player {

    private static final String[] WORN = {"boots", "leggings", "chestplate", "helmet", "off hand"};

    final String name;
    boolean online;
    boolean op;
    final Map<String, Boolean> permissions = new HashMap<>();
    GameMode gameMode = GameMode.SURVIVAL;
    final PlayerInventoryImpl inventory = new PlayerInventoryImpl(this);
    ItemStack cursor;
    private ViewImpl view;
    Scoreboard scoreboard;
    /** The hidden entities shown to this player. */
    final Set<UUID> shown = new HashSet<>();
    private final Set<BossBar> bars = new LinkedHashSet<>();
    private final Map<BossBar, String> barTexts = new HashMap<>();
    private String actionBar = "";
    private String screen = "";
    private String sidebar = "";

    PlayerImpl(StandinServer server, String name) {
        super(server, EntityType.PLAYER, server.world.spawn(),
                UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)));
        this.name = name;
        this.scoreboard = server.boards.getMainScoreboard();
    }

    @Override
    String label() {
        return name;
    }

    /** Prints the open inventory, the sidebar and the boss bars where they changed. */
    void flush() {
        String s = view == null ? "" : screenText();
        if (!s.equals(screen)) print(s.isEmpty() ? "(inventory closed)" : s);
        screen = s;
        String side = Boards.sidebar(scoreboard);
        if (!side.equals(sidebar)) print(side.isEmpty() ? "(sidebar removed)" : side);
        sidebar = side;
        for (BossBar bar : bars) {
            String text = barText(bar);
            if (!text.equals(barTexts.put(bar, text))) print("(boss bar " + text);
        }
        barTexts.entrySet().removeIf(e -> {
            if (bars.contains(e.getKey())) return false;
            print("(boss bar removed) " + e.getValue().substring(e.getValue().indexOf(") ") + 2));
            return true;
        });
    }

    /** After a quit: nothing is on its screen any more. */
    void forgetScreen() {
        screen = "";
        sidebar = "";
        actionBar = "";
        barTexts.clear();
    }

    private void print(String lines) {
        for (String line : lines.split("\n")) server.print(name, line);
    }

    private static String barText(BossBar bar) {
        return Math.round(bar.progress() * 100) + "%) " + StandinServer.plain(bar.name());
    }

    /** The title of the open inventory, then each filled slot (filler panes with a blank name left out). */
    private String screenText() {
        Inventory top = view.top;
        StringBuilder b = new StringBuilder("(inventory) ").append(StandinServer.plain(((InventoryImpl) top).title));
        for (int i = 0; i < top.getSize(); i++) {
            ItemStack it = top.getItem(i);
            if (it == null) continue;
            ItemMeta meta = it.getItemMeta();
            if (meta != null && meta.hasDisplayName() && StandinServer.plain(meta.displayName()).isBlank() && !meta.hasLore()) continue;
            b.append("\n  ").append(i).append(": ").append(StandinServer.describe(it));
        }
        return b.toString();
    }

    /** Everything about the player: health, attributes, effects, inventory, and what it sees now. */
    @Override
    void show() {
        print("(health) " + Lines.num(getHealth()) + "/" + Lines.num(maxHealth()));
        List<String> attrs = new ArrayList<>();
        for (Attribute a : Attribute.values()) attrs.add(a.name() + " " + Lines.num(getAttribute(a).getValue()));
        print("(attributes) " + String.join(", ", attrs));
        print("(effects) " + effectsText());
        print("(state) " + gameMode + " at " + Lines.num(location.getX()) + " " + Lines.num(location.getY()) + " "
                + Lines.num(location.getZ()) + ", holding slot " + (inventory.held + 1) + (op ? ", op" : "")
                + (fireTicks > 0 ? ", burning " + fireTicks + " ticks" : ""));
        for (int i = 0; i < inventory.getSize(); i++) {
            ItemStack it = inventory.getItem(i);
            if (it != null) print("(slot " + i + (i >= 36 ? " " + WORN[i - 36] : "") + ") " + StandinServer.describe(it));
        }
        if (cursor != null) print("(cursor) " + StandinServer.describe(cursor));
        if (view != null) print(screenText());
        if (!Boards.sidebar(scoreboard).isEmpty()) print(Boards.sidebar(scoreboard));
        for (BossBar bar : bars) print("(boss bar " + barText(bar));
        if (!actionBar.isEmpty()) print("(action bar) " + actionBar);
    }

    /** A click in the open view; unless a handler cancels it, the item moves as in the game. */
    void click(int raw, ClickType type) {
        ViewImpl v = getOpenInventory();
        Inventory inv = v.getInventory(raw);
        if (inv == null) throw new IllegalArgumentException("No slot " + raw + " in " + name + "'s open inventory");
        InventoryClickEvent event = new InventoryClickEvent(v, raw, type, -1);
        server.plugins.callEvent(event);
        if (event.isCancelled()) return;
        int slot = v.convertSlot(raw);
        ItemStack cur = inv.getItem(slot);
        if (type.isShiftClick()) {
            if (cur != null && v.top != inventory) {
                ItemStack rest = (inv == v.top ? inventory : v.top).addItem(cur.clone()).get(0);
                inv.setItem(slot, rest);
            }
            return;
        }
        ItemStack hand = cursor;
        if (hand != null && cur != null && hand.isSimilar(cur)) {
            int max = InventoryImpl.maxStack(cur.getType());
            int moved = Math.min(type == ClickType.RIGHT ? 1 : hand.getAmount(), max - cur.getAmount());
            cur.setAmount(cur.getAmount() + moved);
            hand.setAmount(hand.getAmount() - moved);
            cursor = hand.getAmount() > 0 ? hand : null;
        } else if (type == ClickType.RIGHT && hand == null && cur != null) {
            cursor = cur.clone();
            cursor.setAmount((cur.getAmount() + 1) / 2);
            cur.setAmount(cur.getAmount() / 2);
            if (cur.getAmount() == 0) inv.setItem(slot, null);
        } else if (type == ClickType.RIGHT && hand != null && cur == null) {
            ItemStack one = hand.clone();
            one.setAmount(1);
            inv.setItem(slot, one);
            hand.setAmount(hand.getAmount() - 1);
            cursor = hand.getAmount() > 0 ? hand : null;
        } else {
            cursor = cur;
            inv.setItem(slot, hand);
        }
    }

    /** Closes the open inventory; what is on the cursor goes back into the player's inventory. */
    void closeView(InventoryCloseEvent.Reason reason) {
        ViewImpl v = view;
        if (v == null) return;
        view = null;
        server.plugins.callEvent(new InventoryCloseEvent(v, reason));
        if (cursor != null) {
            inventory.addItem(cursor).values().forEach(rest -> world().dropItemNaturally(getLocation(), rest));
            cursor = null;
        }
    }

    /** The death event (drops: the whole inventory, unless kept), then the respawn at the spawn point. */
    @Override
    void die() {
        dead = true;
        List<ItemStack> drops = new ArrayList<>();
        for (int i = 0; i < inventory.getSize(); i++) if (inventory.getItem(i) != null) drops.add(inventory.getItem(i));
        PlayerDeathEvent event = new PlayerDeathEvent(this, drops);
        server.plugins.callEvent(event);
        if (!event.getKeepInventory()) inventory.clear();
        server.print("server", name + " died" + (killer == null ? "" : ", killed by " + killer.getName())
                + (drops.isEmpty() ? "" : ", drops " + String.join(", ", drops.stream().map(StandinServer::describe).toList())));
        for (ItemStack it : drops) world().dropItemNaturally(getLocation(), it);
        for (var type : new ArrayList<>(effects.keySet())) removePotionEffect(type);
        fireTicks = 0;
        freezeTicks = 0;
        killer = null;
        dead = false;
        health = maxHealth();
        location = server.world.spawn();
        server.print("server", name + " respawned");
        server.plugins.callEvent(new PlayerRespawnEvent(this));
    }

    // ---- Player ----

    @Override
    public String getName() { return name; }

    @Override
    public boolean isOnline() { return online; }

    @Override
    public boolean isValid() { return online && !dead; }

    @Override
    public boolean hasPermission(String permission) { return permissions.getOrDefault(permission, op); }

    @Override
    public Component displayName() { return Component.text(name); }

    @Override
    public boolean isSprinting() { return false; }

    @Override
    public Scoreboard getScoreboard() { return scoreboard; }

    @Override
    public void setScoreboard(Scoreboard scoreboard) { this.scoreboard = scoreboard; }

    @Override
    public void showEntity(Plugin plugin, Entity entity) { shown.add(entity.getUniqueId()); }

    @Override
    public PlayerInventoryImpl getInventory() { return inventory; }

    @Override
    public InventoryView openInventory(Inventory inv) {
        closeView(InventoryCloseEvent.Reason.OPEN_NEW);
        view = new ViewImpl(this, inv);
        return view;
    }

    /** The player's own inventory when nothing else is open. */
    @Override
    public ViewImpl getOpenInventory() { return view != null ? view : new ViewImpl(this, inventory); }

    @Override
    public void closeInventory() { closeView(InventoryCloseEvent.Reason.PLUGIN); }

    @Override
    public void setItemOnCursor(ItemStack item) { cursor = item == null || item.isEmpty() ? null : item; }

    @Override
    public GameMode getGameMode() { return gameMode; }

    @Override
    public void setCooldown(ItemStack item, int ticks) { }

    // ---- what the player sees ----

    @Override
    public void sendMessage(Component message) { print(StandinServer.plain(message)); }

    /** Sent again and again by the HUD: printed only when it changes. */
    @Override
    public void sendActionBar(Component message) {
        String text = StandinServer.plain(message);
        if (!text.equals(actionBar)) print("(action bar) " + text);
        actionBar = text;
    }

    @Override
    public void showTitle(Title title) {
        String sub = StandinServer.plain(title.subtitle());
        print("(title) " + StandinServer.plain(title.title()) + (sub.isEmpty() ? "" : " / " + sub));
    }

    @Override
    public void showBossBar(BossBar bar) { bars.add(bar); }

    @Override
    public void hideBossBar(BossBar bar) { bars.remove(bar); }
}
