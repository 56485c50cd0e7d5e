/*
 * One executor serves six character commands and tells them apart by the command's registered
 * name. With no argument, a player sender gets the matching screen if its module is enabled.
 * Otherwise the first argument must be one of that command's admin sub-commands. After usage,
 * permission and online-player checks, it calls the CharacterService reset or weakness change on
 * the target. Tab completion offers the same sub-commands, player names and weakness ids, and only
 * to holders of the admin permission.
 */
package fr.ixnovan.cykclasses.command;

import fr.ixnovan.cykclasses.CykClasses;
import fr.ixnovan.cykclasses.config.Modules;
import fr.ixnovan.cykclasses.data.PlayerProfile;
import fr.ixnovan.cykclasses.gui.AttributesGui;
import fr.ixnovan.cykclasses.gui.JobGui;
import fr.ixnovan.cykclasses.gui.RaceGui;
import fr.ixnovan.cykclasses.gui.SkillTreeGui;
import fr.ixnovan.cykclasses.gui.TraitsGui;
import fr.ixnovan.cykclasses.gui.WeaknessGui;
import fr.ixnovan.cykclasses.service.CharacterService;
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
import org.bukkit.util.StringUtil;

/**
 * /race, /traits, /faiblesses, /metier, /arbre et /stats : ouvrent l'écran du personnage ;
 * les formes d'administration réinitialisent celui d'un autre joueur.
 */
public final class CharacterCommand implements TabExecutor {

    /** Admin sub-commands per command name; /race and /metier have none. */
    private static final Map<String, List<String>> ADMIN_SUBS = Map.of(
            "traits", List.of("reset"),
            "faiblesses", List.of("reset", "ajouter", "retirer"),
            "arbre", List.of("reset"),
            "stats", List.of("reset"));

    private final CykClasses plugin;

    public CharacterCommand(CykClasses plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        String name = command.getName();
        if (args.length == 0) {
            if (sender instanceof Player player) open(name, player);
            else plugin.messages().send(sender, "command.player-only");
            return true;
        }
        List<String> subs = ADMIN_SUBS.getOrDefault(name, List.of());
        String sub = args[0].toLowerCase(Locale.ROOT);
        // "reset" needs a target name (two arguments), while ajouter and retirer also need a
        // weakness id (three). For example, "/faiblesses ajouter Bob" has only two arguments and
        // gets the usage line. For /race and /metier the list is empty, so any argument ends here.
        if (!subs.contains(sub) || args.length < (sub.equals("reset") ? 2 : 3)) {
            // The usage text depends on the command: faiblesses shows all three forms, the other
            // admin commands show only reset, and /race or /metier show the bare command.
            plugin.messages().send(sender, "command.usage", Text.ph("usage", "/" + name
                    + (name.equals("faiblesses") ? " [reset <joueur> | ajouter|retirer <joueur> <faiblesse>]"
                    : subs.isEmpty() ? "" : " [reset <joueur>]")));
            return true;
        }
        // Usage is checked before permission, so a malformed form only gets usage, even from
        // someone without the admin permission.
        if (!sender.hasPermission(ClasseCommand.ADMIN)) {
            plugin.messages().send(sender, "command.no-permission");
            return true;
        }
        // Exact name lookup among online players, so an offline or partly typed name is reported
        // as an unknown player.
        Player target = Bukkit.getPlayerExact(args[1]);
        if (target == null) {
            plugin.messages().send(sender, "command.unknown-player", Text.ph("player", args[1]));
            return true;
        }
        CharacterService character = plugin.character();
        switch (name) {
            case "traits" -> character.resetTraits(target);
            case "arbre" -> character.resetTree(target, true);
            case "stats" -> character.resetAttributes(target, true);
            // Only faiblesses reaches this branch: the other commands with sub-commands are
            // matched above, and /race and /metier never pass the sub-command check.
            default -> {
                if (sub.equals("reset")) {
                    character.resetWeaknesses(target);
                } else if (!character.setWeakness(target, args[2], sub.equals("ajouter"))) {
                    plugin.messages().send(sender, "command.unknown-id", Text.ph("id", args[2]));
                    return true;
                }
            }
        }
        plugin.messages().send(sender, "command.done");
        return true;
    }

    private void open(String name, Player player) {
        Modules mod = plugin.modules();
        // Any name other than the five listed, such as stats, is governed by the attributes
        // switch.
        boolean enabled = switch (name) {
            case "race" -> mod.races();
            case "traits" -> mod.traits();
            case "faiblesses" -> mod.weaknesses();
            case "metier" -> mod.jobs();
            case "arbre" -> mod.skillTree();
            default -> mod.attributes();
        };
        if (!enabled) {
            plugin.messages().send(player, "module-disabled");
            return;
        }
        // The screens follow the same name mapping as the module check above, with stats and any
        // other name opening the attributes screen.
        switch (name) {
            case "race" -> new RaceGui(plugin, player).open();
            case "traits" -> {
                // Rolled on the first opening only, as in the creation flow.
                PlayerProfile profile = plugin.profiles().get(player);
                if (!profile.isTraitsRolled()) {
                    plugin.character().rollTraits(player, profile, false);
                }
                new TraitsGui(plugin, player).open();
            }
            case "faiblesses" -> new WeaknessGui(plugin, player).open();
            case "metier" -> new JobGui(plugin, player).open();
            case "arbre" -> new SkillTreeGui(plugin, player, 0).open();
            default -> new AttributesGui(plugin, player).open();
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> options = new ArrayList<>();
        List<String> subs = ADMIN_SUBS.getOrDefault(command.getName(), List.of());
        // Without the admin permission the list stays empty, so nothing is suggested.
        if (sender.hasPermission(ClasseCommand.ADMIN)) {
            if (args.length == 1) {
                options.addAll(subs);
            } else if (args.length == 2 && subs.contains(args[0].toLowerCase(Locale.ROOT))) {
                Bukkit.getOnlinePlayers().forEach(p -> options.add(p.getName()));
            } else if (args.length == 3 && subs.size() > 1 && !args[0].equalsIgnoreCase("reset")) {
                plugin.content().weaknesses().forEach(w -> options.add(w.id()));
            }
        }
        // Keeps the options that start with the word being typed, as the last element of args.
        return StringUtil.copyPartialMatches(args[args.length - 1], options, new ArrayList<>());
    }
}
