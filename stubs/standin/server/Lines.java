// Stand-in server: loads this plug-in as Paper does and drives it from a console; not a Minecraft server.
package standin.server;

import io.lumine.mythic.bukkit.MythicBukkit;
import io.papermc.paper.event.player.AsyncChatEvent;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import me.clip.placeholderapi.PlaceholderAPI;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.EntityType;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.enchantment.EnchantItemEvent;
import org.bukkit.event.entity.EntityBreedEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityShootBowEvent;
import org.bukkit.event.entity.EntityTameEvent;
import org.bukkit.event.inventory.BrewEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.inventory.FurnaceExtractEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerFishEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Vector;

/**
 * The console lines, one action each (see the README): the player's actions fire the events the
 * server fires for them, and the server does what follows when nothing cancelled them. Blocks
 * are acted on one block ahead of the player; mobs appear three blocks ahead of the spawn point.
 */
final class Lines {

    private final StandinServer s;

    Lines(StandinServer s) {
        this.s = s;
    }

    /** A line without its outer spaces, except that tab keeps the trailing one (it completes the next word). */
    void run(String raw) {
        String line = raw.strip();
        if (line.isEmpty() || line.startsWith("#")) return;
        String[] w = line.split("\\s+");
        if (w.length > 1 && w[1].startsWith("/")) {
            CommandSender sender = w[0].equalsIgnoreCase("console") ? s.console : player(w[0]);
            s.dispatchCommand(sender, line.substring(line.indexOf('/') + 1));
            return;
        }
        switch (w[0]) {
            case "join" -> join(arg(w, 1));
            case "quit" -> quit(player(arg(w, 1)));
            case "tab" -> tab(player(arg(w, 1)), rest(raw.stripLeading(), 2).replaceFirst("^/", ""));
            case "click" -> player(arg(w, 1)).click(integer(arg(w, 2)), w.length > 3 && w[3].equals("shift")
                    ? ClickType.SHIFT_LEFT : w.length > 3 && w[3].equals("right") ? ClickType.RIGHT : ClickType.LEFT);
            case "close" -> player(arg(w, 1)).closeView(InventoryCloseEvent.Reason.PLAYER);
            case "chat" -> chat(player(arg(w, 1)), rest(line, 2));
            case "hold" -> hold(player(arg(w, 1)), integer(arg(w, 2)) - 1);
            case "give" -> s.give(player(arg(w, 1)), arg(w, 2), w.length > 3 ? integer(w[3]) : 1);
            case "wear" -> wear(player(arg(w, 1)), material(arg(w, 2)));
            case "spawn" -> spawn(w);
            case "attack" -> attack(living(arg(w, 1)), living(arg(w, 2)));
            case "shoot" -> shoot(player(arg(w, 1)));
            case "hurt" -> hurt(living(arg(w, 1)), number(arg(w, 2)), w.length > 3 ? w[3] : "CUSTOM");
            case "break" -> breakBlock(player(arg(w, 1)), w);
            case "place" -> place(player(arg(w, 1)), material(arg(w, 2)));
            case "craft" -> craft(player(arg(w, 1)), new ItemStack(material(arg(w, 2)), w.length > 3 ? integer(w[3]) : 1));
            case "fish" -> fish(player(arg(w, 1)), w.length > 2 ? material(w[2]) : Material.COD);
            case "breed" -> breed(player(arg(w, 1)), WorldImpl.type(arg(w, 2)));
            case "tame" -> tame(player(arg(w, 1)), WorldImpl.type(arg(w, 2)));
            case "enchant" -> enchant(player(arg(w, 1)), w.length > 2 ? integer(w[2]) : 1);
            case "brew" -> brew(player(arg(w, 1)), w.length > 2 ? integer(w[2]) : 3);
            case "smelt" -> smelt(player(arg(w, 1)), material(arg(w, 2)), w.length > 3 ? integer(w[3]) : 1);
            case "use" -> use(player(arg(w, 1)), w.length > 2 ? material(w[2]) : null);
            case "tick" -> {
                for (int i = w.length > 1 ? integer(w[1]) : 1; i > 0; i--) s.tick();
            }
            case "wait" -> waitSeconds(number(arg(w, 1)));
            case "papi" -> papi(player(arg(w, 1)), rest(line, 2));
            case "show" -> living(arg(w, 1)).show();
            case "op", "deop" -> player(arg(w, 1)).op = w[0].equals("op");
            case "gamemode" -> player(arg(w, 1)).gameMode = GameMode.valueOf(arg(w, 2).toUpperCase(Locale.ROOT));
            case "tp" -> living(arg(w, 1)).teleport(new Location(s.world, number(arg(w, 2)), number(arg(w, 3)), number(arg(w, 4))));
            case "setblock" -> s.world.setType(integer(arg(w, 1)), integer(arg(w, 2)), integer(arg(w, 3)), material(arg(w, 4)));
            case "time" -> s.world.time = switch (arg(w, 1)) {
                case "day" -> 1000;
                case "night" -> 13000;
                default -> integer(w[1]);
            };
            case "weather" -> {
                s.world.storm = !arg(w, 1).equals("clear");
                s.world.thunder = w[1].equals("thunder");
            }
            case "stop" -> s.shutdown();
            default -> throw new IllegalArgumentException("Unknown line: " + line);
        }
    }

    // ---- arguments ----

    private static String arg(String[] w, int i) {
        if (i >= w.length) throw new IllegalArgumentException("Missing argument " + i + " in: " + String.join(" ", w));
        return w[i];
    }

    /** The text after the first n words. */
    private static String rest(String line, int n) {
        String[] parts = line.split("\\s+", n + 1);
        if (parts.length <= n) throw new IllegalArgumentException("Missing text in: " + line);
        return parts[n];
    }

    private static int integer(String v) {
        try {
            return Integer.parseInt(v);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Not a whole number: " + v);
        }
    }

    private static double number(String v) {
        try {
            return Double.parseDouble(v);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Not a number: " + v);
        }
    }

    private static Material material(String name) {
        Material m = Material.matchMaterial(name);
        if (m == null) throw new IllegalArgumentException("Unknown material: " + name);
        return m;
    }

    PlayerImpl player(String name) {
        PlayerImpl p = s.players.get(name.toLowerCase(Locale.ROOT));
        if (p == null || !p.online) throw new IllegalArgumentException("No player online named " + name);
        return p;
    }

    /** A player by name, or a living entity by its number. */
    private LivingImpl living(String who) {
        if (!who.chars().allMatch(Character::isDigit)) return player(who);
        if (s.world.byId(integer(who)) instanceof LivingImpl l && !l.isDead()) return l;
        throw new IllegalArgumentException("No living entity #" + who);
    }

    /** Two places as the console prints them. */
    static String num(double v) {
        return BigDecimal.valueOf(Math.round(v * 100) / 100.0).stripTrailingZeros().toPlainString();
    }

    private static ItemStack held(PlayerImpl p) {
        ItemStack it = p.inventory.getItemInMainHand();
        return it.isEmpty() ? null : it;
    }

    private BlockImpl front(PlayerImpl p) {
        Location l = p.getLocation();
        Vector d = l.getDirection().setY(0);
        return (BlockImpl) l.add(d.lengthSquared() < 1e-6 ? new Vector(0, 0, 1) : d.normalize()).getBlock();
    }

    private BlockImpl front(PlayerImpl p, Material type) {
        BlockImpl b = front(p);
        s.world.setType(b.x, b.y, b.z, type);
        return b;
    }

    private Location mobSpot() {
        return s.world.spawn().add(0, 0, 3);
    }

    // ---- players ----

    /** Pre-login (the plug-in may refuse it), then the join. */
    private void join(String name) {
        boolean known = s.players.containsKey(name.toLowerCase(Locale.ROOT));
        PlayerImpl p = s.players.computeIfAbsent(name.toLowerCase(Locale.ROOT), k -> new PlayerImpl(s, name));
        if (p.online) throw new IllegalArgumentException(name + " is already online");
        AsyncPlayerPreLoginEvent pre = new AsyncPlayerPreLoginEvent(p.getUniqueId());
        // The pre-login event is called on this thread here; Paper calls it off the main thread.
        s.plugins.callEvent(pre);
        if (pre.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) {
            if (!known) s.players.remove(name.toLowerCase(Locale.ROOT));
            s.print("server", name + " could not join: " + StandinServer.plain(pre.kickMessage()));
            return;
        }
        p.online = true;
        p.valid = true;
        s.world.add(p);
        s.print("server", name + " joined");
        s.plugins.callEvent(new PlayerJoinEvent(p));
    }

    private void quit(PlayerImpl p) {
        s.plugins.callEvent(new PlayerQuitEvent(p));
        p.closeView(InventoryCloseEvent.Reason.DISCONNECT);
        p.online = false;
        p.forgetScreen();
        s.world.entities.remove(p.getUniqueId());
        s.print("server", p.getName() + " left");
    }

    /** The completions of a command, or of its name; without a completer, the online player names. */
    private void tab(PlayerImpl p, String partial) {
        String[] parts = partial.split(" ", -1);
        List<String> options = new ArrayList<>();
        if (parts.length == 1) {
            // Every command name is offered, with no permission check, while Paper leaves out
            // commands the player may not use.
            for (String c : s.plugins.commandNames()) if (c.startsWith(parts[0])) options.add("/" + c);
        } else {
            PluginCommand cmd = s.plugins.command(parts[0].toLowerCase(Locale.ROOT));
            if (cmd == null) throw new IllegalArgumentException("Unknown command: /" + parts[0]);
            List<String> list = cmd.tabComplete(p, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
            if (list == null) {
                for (PlayerImpl o : s.online()) if (o.getName().startsWith(parts[parts.length - 1])) options.add(o.getName());
            } else {
                options.addAll(list);
            }
        }
        s.print(p.getName(), "(tab) " + String.join(", ", options));
    }

    /** Paper's chat event; the message goes to its viewers as its renderer draws it, unless cancelled. */
    private void chat(PlayerImpl p, String text) {
        Set<Audience> viewers = new LinkedHashSet<>(s.online());
        viewers.add(s.console);
        AsyncChatEvent e = new AsyncChatEvent(true, p, viewers, (source, name, message, viewer) ->
                Component.text("<").append(name).append(Component.text("> ")).append(message), Component.text(text));
        // The event is marked asynchronous but is called on this thread, unlike Paper, which calls
        // it off the main thread.
        s.plugins.callEvent(e);
        if (e.isCancelled()) return;
        for (Audience viewer : e.viewers()) viewer.sendMessage(e.renderer().render(p, p.displayName(), e.message(), viewer));
    }

    private void hold(PlayerImpl p, int slot) {
        if (slot < 0 || slot > 8) throw new IllegalArgumentException("A hotbar slot is 1 to 9");
        PlayerItemHeldEvent e = new PlayerItemHeldEvent(p, p.inventory.held, slot);
        s.plugins.callEvent(e);
        if (!e.isCancelled()) p.inventory.held = slot;
    }

    /** Puts it on (what was worn there goes into the inventory). */
    private void wear(PlayerImpl p, Material m) {
        EquipmentSlot slot = PlayerInventoryImpl.armourSlot(m);
        if (slot == null) throw new IllegalArgumentException(m + " is not worn");
        ItemStack old = p.inventory.getItem(slot);
        p.inventory.setItem(slot, new ItemStack(m));
        // No armour change event is called here, as Paper does when worn armour changes.
        if (!old.isEmpty()) p.inventory.addItem(old);
        s.print("server", p.getName() + " wears " + m);
    }

    // ---- mobs and combat ----

    private void spawn(String[] w) {
        // No spawn event is called for the mob, while Paper calls one that can cancel the spawn.
        MobImpl mob = MobImpl.create(s, WorldImpl.type(arg(w, 1)), mobSpot());
        String mythic = "";
        if (w.length > 2) {
            if (!w[2].equals("mythic")) throw new IllegalArgumentException("spawn <type> [mythic <internal name> <level>]");
            if (!s.plugins.isPluginEnabled("MythicMobs")) throw new IllegalArgumentException("MythicMobs is not enabled");
            MythicBukkit.inst().getMobManager().register(mob, arg(w, 3), number(arg(w, 4)));
            mythic = " (MythicMobs " + w[3] + ", level " + w[4] + ")";
        }
        s.world.add(mob);
        s.print("server", "Spawned " + mob.label() + mythic);
    }

    /** A melee hit: its damage is the attacker's (for a player, the weapon in hand). */
    private void attack(LivingImpl attacker, LivingImpl target) {
        target.hurt(new EntityDamageByEntityEvent(attacker, target, EntityDamageEvent.DamageCause.ENTITY_ATTACK,
                attacker.attackDamage(), false));
    }

    /** Damage with no attacker (a fall, fire…): the cause is one of EntityDamageEvent.DamageCause. */
    private void hurt(LivingImpl target, double damage, String cause) {
        target.hurt(new EntityDamageEvent(target, EntityDamageEvent.DamageCause.valueOf(cause.toUpperCase(Locale.ROOT)), damage));
    }

    /** Draws the bow in hand and lets an arrow fly where the player looks. */
    private void shoot(PlayerImpl p) {
        ItemStack bow = held(p);
        if (bow == null || bow.getType() != Material.BOW && bow.getType() != Material.CROSSBOW) {
            throw new IllegalArgumentException(p.getName() + " holds no bow");
        }
        EntityShootBowEvent e = new EntityShootBowEvent(p, bow);
        s.plugins.callEvent(e);
        if (e.isCancelled()) return;
        // No arrow is needed or used up here, though a survival player in Paper must carry one to
        // shoot.
        p.launchProjectile(Arrow.class, p.getLocation().getDirection().multiply(3));
        s.print("server", p.getName() + " shot an arrow");
    }

    // ---- blocks and jobs ----

    /** Breaks the block ahead, first set to the given material (and crop age) if one is given. */
    private void breakBlock(PlayerImpl p, String[] w) {
        BlockImpl b = w.length > 2 ? front(p, material(w[2])) : front(p);
        if (w.length > 3) s.world.ages.put(WorldImpl.key(b.x, b.y, b.z), integer(w[3]));
        Material type = b.getType();
        if (type.isAir()) throw new IllegalArgumentException("No block ahead of " + p.getName());
        BlockBreakEvent e = new BlockBreakEvent(b, p);
        s.plugins.callEvent(e);
        if (e.isCancelled()) {
            s.print("server", p.getName() + " could not break " + type);
            return;
        }
        // Nothing drops here, even with drops left on in the event; Paper drops the block's items.
        s.world.types.put(WorldImpl.key(b.x, b.y, b.z), Material.AIR);
        s.print("server", p.getName() + " broke " + type);
    }

    private void place(PlayerImpl p, Material m) {
        BlockImpl b = front(p);
        Material old = b.getType();
        s.world.setType(b.x, b.y, b.z, m);
        if (BlockImpl.maxAge(m) >= 0) s.world.ages.put(WorldImpl.key(b.x, b.y, b.z), 0); // a crop is planted unripe
        BlockPlaceEvent e = new BlockPlaceEvent(b, p);
        s.plugins.callEvent(e);
        if (e.isCancelled()) {
            s.world.setType(b.x, b.y, b.z, old);
            s.print("server", p.getName() + " could not place " + m);
        } else {
            s.print("server", p.getName() + " placed " + m);
        }
    }

    /** Takes the result from a crafting table's result slot; what the handlers left there goes to the player. */
    private void craft(PlayerImpl p, ItemStack result) {
        InventoryImpl table = new InventoryImpl(null, 10, Component.text("Crafting"));
        table.setItem(0, result);
        CraftItemEvent e = new CraftItemEvent(result::clone, new ViewImpl(p, table), 0, ClickType.LEFT);
        s.plugins.callEvent(e);
        if (e.isCancelled()) {
            s.print("server", p.getName() + " could not craft " + result.getType());
            return;
        }
        ItemStack made = table.getItem(0);
        p.inventory.addItem(made).values().forEach(rest -> s.world.dropItemNaturally(p.getLocation(), rest));
        s.print("server", p.getName() + " crafted " + StandinServer.describe(made));
    }

    /** The cast (FISHING), then the catch (CAUGHT_FISH), which goes into the inventory. */
    private void fish(PlayerImpl p, Material m) {
        PlayerFishEvent cast = new PlayerFishEvent(p, null, PlayerFishEvent.State.FISHING);
        s.plugins.callEvent(cast);
        if (cast.isCancelled()) {
            s.print("server", p.getName() + " could not fish");
            return;
        }
        ItemEntity fish = new ItemEntity(s, p.getLocation(), new ItemStack(m));
        PlayerFishEvent caught = new PlayerFishEvent(p, fish, PlayerFishEvent.State.CAUGHT_FISH);
        s.plugins.callEvent(caught);
        if (caught.isCancelled()) return;
        // The caught item entity never enters the world; the stack goes straight to the inventory,
        // and the experience in the event is not given, unlike Paper.
        p.inventory.addItem(fish.getItemStack());
        s.print("server", p.getName() + " caught " + m);
    }

    private void breed(PlayerImpl p, EntityType type) {
        MobImpl child = MobImpl.create(s, type, mobSpot());
        EntityBreedEvent e = new EntityBreedEvent(child, p);
        s.plugins.callEvent(e);
        if (e.isCancelled()) {
            s.print("server", p.getName() + " could not breed " + type.getKey().getKey());
            return;
        }
        s.world.add(child);
        s.print("server", p.getName() + " bred " + child.label());
    }

    private void tame(PlayerImpl p, EntityType type) {
        if (!(MobImpl.create(s, type, mobSpot()) instanceof MobImpl.Pet pet)) {
            throw new IllegalArgumentException(type + " cannot be tamed");
        }
        s.world.add(pet);
        EntityTameEvent e = new EntityTameEvent(pet, p);
        s.plugins.callEvent(e);
        if (e.isCancelled()) {
            s.print("server", p.getName() + " could not tame " + pet.label());
            return;
        }
        pet.owner = p;
        s.print("server", p.getName() + " tamed " + pet.label());
    }

    /** Enchants the item in hand, for that many levels. */
    private void enchant(PlayerImpl p, int levels) {
        ItemStack item = held(p);
        if (item == null) throw new IllegalArgumentException(p.getName() + " holds nothing to enchant");
        EnchantItemEvent e = new EnchantItemEvent(p, new ViewImpl(p, new InventoryImpl(null, 2, Component.text("Enchant"))),
                item, levels);
        s.plugins.callEvent(e);
        // Even when not cancelled, no enchantment goes on the item and no levels are spent, while
        // Paper applies the event's enchantments and takes the cost.
        s.print("server", p.getName() + (e.isCancelled() ? " could not enchant " : " enchanted ") + item.getType());
    }

    /** Opens a brewing stand ahead (a right click on it), then it brews that many potions. */
    private void brew(PlayerImpl p, int potions) {
        BlockImpl b = front(p, Material.BREWING_STAND);
        PlayerInteractEvent open = new PlayerInteractEvent(p, Action.RIGHT_CLICK_BLOCK, held(p), b, EquipmentSlot.HAND);
        s.plugins.callEvent(open);
        if (open.isCancelled()) {
            s.print("server", p.getName() + " could not use the brewing stand");
            return;
        }
        List<ItemStack> results = new ArrayList<>();
        for (int i = 0; i < potions; i++) results.add(new ItemStack(Material.POTION));
        BrewEvent e = new BrewEvent(b, results);
        s.plugins.callEvent(e);
        // The results are not put into the stand or anywhere else, while Paper fills the stand
        // with them.
        if (!e.isCancelled()) s.print("server", "The brewing stand brewed " + potions + " potions");
    }

    /** Takes smelted items out of a furnace ahead: they go to the player with the experience left. */
    private void smelt(PlayerImpl p, Material m, int amount) {
        FurnaceExtractEvent e = new FurnaceExtractEvent(p, front(p, Material.FURNACE), m, amount, amount);
        s.plugins.callEvent(e);
        // The experience in the event is only printed, not given to the player as Paper does.
        p.inventory.addItem(new ItemStack(m, amount));
        s.print("server", p.getName() + " took " + amount + " " + m + " from the furnace, " + e.getExpToDrop() + " XP");
    }

    /** A right click with the item in hand: on a block of that material ahead, or in the air. */
    private void use(PlayerImpl p, Material block) {
        // Only the event is called; nothing is eaten, thrown or placed afterward, whatever the
        // item.
        s.plugins.callEvent(block == null
                ? new PlayerInteractEvent(p, Action.RIGHT_CLICK_AIR, held(p), null, EquipmentSlot.HAND)
                : new PlayerInteractEvent(p, Action.RIGHT_CLICK_BLOCK, held(p), front(p, block), EquipmentSlot.HAND));
    }

    /** Lets that many seconds pass in real time, at 20 ticks a second, for what the plug-in times by the clock. */
    private void waitSeconds(double seconds) {
        long start = System.nanoTime();
        for (int i = 1; i <= seconds * 20; i++) {
            s.tick();
            long sleep = start / 1_000_000 + i * 50L - System.nanoTime() / 1_000_000;
            try {
                if (sleep > 0) Thread.sleep(sleep);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    private void papi(PlayerImpl p, String text) {
        if (!s.plugins.isPluginEnabled("PlaceholderAPI")) throw new IllegalArgumentException("PlaceholderAPI is not enabled");
        s.print("console", PlaceholderAPI.setPlaceholders(p, text));
    }
}
