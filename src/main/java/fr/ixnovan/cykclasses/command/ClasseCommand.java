/*
 * Handles /classe. With no argument it opens the class selection menu for a player, "reset" alone
 * resets the sender's own class, and every other form is an admin sub-command. onCommand checks
 * the sub-command name and argument count against USAGES, then the admin permission, then hands
 * off to admin. It reports "done" only when admin returns true, and a number that fails to parse
 * turns into the usage message. Tab completion follows the argument positions of each usage
 * string.
 */
package fr.ixnovan.cykclasses.command;

import fr.ixnovan.cykclasses.CykClasses;
import fr.ixnovan.cykclasses.data.PlayerProfile;
import fr.ixnovan.cykclasses.gui.ClassSelectGui;
import fr.ixnovan.cykclasses.model.RpgClass;
import fr.ixnovan.cykclasses.service.GearService;
import fr.ixnovan.cykclasses.util.Text;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.StringUtil;

/** /classe : menu des classes, reset de sa classe, et outils d'administration. */
public final class ClasseCommand implements TabExecutor {

    /**
     * Package-private so that CharacterCommand checks the same permission node.
     */
    static final String ADMIN = "cykclasses.admin";

    /** Admin sub-commands with their usage; each {@code <...>} word is a required argument. */
    private static final Map<String, String> USAGES = Map.of(
            "reset", "reset <joueur>",
            "definir", "definir <joueur> <classe>",
            "niveau", "niveau <joueur> <niveau>",
            "xp", "xp <joueur> <quantité>",
            "points", "points <joueur> <competence|attribut> <nombre>",
            "reload", "reload",
            "liberer", "liberer <unique>",
            "gemme", "gemme <joueur> <gemme> [quantité] [brute]",
            "forger", "forger <rareté> (objet en main)");

    private final CykClasses plugin;

    public ClasseCommand(CykClasses plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // No argument opens the menu; "reset" alone resets one's own class.
        if (args.length == 0 || (args.length == 1 && args[0].equalsIgnoreCase("reset"))) {
            if (!(sender instanceof Player player)) {
                plugin.messages().send(sender, "command.player-only");
            } else if (args.length == 0) {
                new ClassSelectGui(plugin, player).open();
            } else {
                plugin.classService().reset(player, false);
            }
            return true;
        }
        String sub = args[0].toLowerCase(Locale.ROOT);
        String usage = USAGES.get(sub);
        // The required argument count is the number of pieces after splitting on " <". For
        // example, "points <joueur> <competence|attribut> <nombre>" gives four, "gemme <joueur>
        // <gemme> [quantité] [brute]" gives three, and "reload" gives one. Bracketed words and
        // "(objet en main)" are not counted.
        if (usage == null || args.length < usage.split(" <").length) {
            plugin.messages().send(sender, "command.usage",
                    Text.ph("usage", "/classe " + (usage != null ? usage
                            : sender.hasPermission(ADMIN) ? String.join("|", USAGES.keySet()) : "[reset]")));
            return true;
        }
        if (!sender.hasPermission(ADMIN)) {
            plugin.messages().send(sender, "command.no-permission");
            return true;
        }
        // parseInt and parseDouble in admin throw on input such as "niveau Bob dix"; the exception
        // is caught here and answered with that sub-command's usage.
        try {
            if (admin(sender, sub, args)) plugin.messages().send(sender, "command.done");
        } catch (NumberFormatException e) {
            plugin.messages().send(sender, "command.usage", Text.ph("usage", "/classe " + usage));
        }
        return true;
    }

    /** Runs an admin sub-command; false when it already answered with an error. */
    private boolean admin(CommandSender sender, String sub, String[] args) {
        GearService gear = plugin.gear();
        switch (sub) {
            case "reload" -> plugin.reload();
            case "liberer" -> {
                // releaseUnique returning false is reported as an unknown id.
                if (!gear.releaseUnique(args[1])) return unknownId(sender, args[1]);
            }
            case "forger" -> {
                if (!(sender instanceof Player player)) {
                    plugin.messages().send(sender, "command.player-only");
                    return false;
                }
                ItemStack held = player.getInventory().getItemInMainHand();
                // An empty hand has nothing to forge, so the usage reminder is shown instead.
                if (held.getType().isAir()) {
                    plugin.messages().send(sender, "command.usage", Text.ph("usage", "/classe " + USAGES.get(sub)));
                    return false;
                }
                // The rarity id is matched ignoring case, but forge receives it as typed.
                if (gear.rarities().stream().noneMatch(r -> r.id().equalsIgnoreCase(args[1]))) {
                    return unknownId(sender, args[1]);
                }
                // The job level only weighs a random roll, which a forced rarity skips.
                player.getInventory().setItemInMainHand(gear.forge(held, player, 0, args[1]));
            }
            // Every remaining sub-command (reset, definir, niveau, xp, points, gemme) names a
            // target player in args[1].
            default -> {
                Player target = Bukkit.getPlayerExact(args[1]);
                if (target == null) {
                    plugin.messages().send(sender, "command.unknown-player", Text.ph("player", args[1]));
                    return false;
                }
                // The profile is fetched once here and used by definir and points.
                PlayerProfile profile = plugin.profiles().get(target);
                switch (sub) {
                    case "reset" -> plugin.classService().reset(target, true);
                    case "definir" -> {
                        // classes().get lowercases the id and can return a subclass as well as a
                        // base class.
                        RpgClass rc = plugin.classes().get(args[2]);
                        if (rc == null) return unknownId(sender, args[2]);
                        plugin.classService().apply(target, profile, rc, true);
                    }
                    case "niveau" -> plugin.levels().setLevel(target, Integer.parseInt(args[2]));
                    case "xp" -> plugin.levels().addXp(target, Double.parseDouble(args[2]));
                    case "points" -> {
                        // Parsed before the kind is checked, so a bad number gives the usage
                        // message even when the kind is wrong. A negative number lowers the bonus.
                        int n = Integer.parseInt(args[3]);
                        if (args[2].equalsIgnoreCase("competence")) {
                            profile.setBonusSkillPoints(profile.getBonusSkillPoints() + n);
                        } else if (args[2].equalsIgnoreCase("attribut")) {
                            profile.setBonusAttributePoints(profile.getBonusAttributePoints() + n);
                        } else {
                            return unknownId(sender, args[2]);
                        }
                    }
                    default -> { // gemme
                        GearService.Gem gem = gear.gems().get(args[2].toLowerCase(Locale.ROOT));
                        if (gem == null) return unknownId(sender, args[2]);
                        // The quantity is optional and defaults to 1.
                        int amount = args.length > 3 ? Integer.parseInt(args[3]) : 1;
                        // The raw gem form is chosen only when the fifth word is "brute", ignoring
                        // case.
                        ItemStack item = args.length > 4 && args[4].equalsIgnoreCase("brute")
                                ? gear.createRawGem(gem, amount) : gear.createGem(gem, amount);
                        // What does not fit is dropped at the player's feet.
                        target.getInventory().addItem(item).values().forEach(rest ->
                                target.getWorld().dropItemNaturally(target.getLocation(), rest));
                    }
                }
            }
        }
        return true;
    }

    /**
     * Returns false so callers can write "return unknownId(...)", which both reports the error and
     * prevents the "done" message.
     */
    private boolean unknownId(CommandSender sender, String id) {
        plugin.messages().send(sender, "command.unknown-id", Text.ph("id", id));
        return false;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> options = new ArrayList<>();
        boolean admin = sender.hasPermission(ADMIN);
        String sub = args[0].toLowerCase(Locale.ROOT);
        if (args.length == 1) {
            // Players without the admin permission are only offered reset.
            options.addAll(admin ? USAGES.keySet() : List.of("reset"));
        } else if (admin && args.length == 2) {
            switch (sub) {
                // Suggests the keys of the taken-unique map, which is the value liberer expects.
                case "liberer" -> options.addAll(plugin.gear().uniqueTaken().keySet());
                case "forger" -> plugin.gear().rarities().forEach(r -> options.add(r.id()));
                case "reload" -> { }
                // Every other sub-command takes a player in second position, so online names are
                // offered.
                default -> Bukkit.getOnlinePlayers().forEach(p -> options.add(p.getName()));
            }
        } else if (admin && args.length == 3) {
            switch (sub) {
                case "definir" -> plugin.classes().all().forEach(c -> options.add(c.id));
                case "points" -> options.addAll(List.of("competence", "attribut"));
                case "gemme" -> options.addAll(plugin.gear().gems().keySet());
                default -> { }
            }
        } else if (admin && args.length == 5 && sub.equals("gemme")) {
            options.add("brute");
        }
        return StringUtil.copyPartialMatches(args[args.length - 1], options, new ArrayList<>());
    }
}
