/*
 * Routes /competence for players. No argument toggles cast mode through SkillService, "on" or
 * "off" sets it explicitly, and any other first word is passed to SkillService as a skill id to
 * cast. Extra arguments are ignored. Tab completion offers on, off and the ids of the skills that
 * SkillService lists for the player's profile.
 */
package fr.ixnovan.cykclasses.command;

import fr.ixnovan.cykclasses.CykClasses;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;
import org.bukkit.util.StringUtil;

/** /competence : lance une compétence par son id, ou bascule le mode incantation. */
public final class CompetenceCommand implements TabExecutor {

    private final CykClasses plugin;

    public CompetenceCommand(CykClasses plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            plugin.messages().send(sender, "command.player-only");
        } else if (args.length == 0) {
            plugin.skills().toggleCastMode(player);
        } else if (args[0].equalsIgnoreCase("on") || args[0].equalsIgnoreCase("off")) {
            plugin.skills().setCastMode(player, args[0].equalsIgnoreCase("on"));
        } else {
            // SkillService answers an unknown id or a missing class itself.
            plugin.skills().cast(player, args[0]);
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> options = new ArrayList<>();
        if (args.length == 1 && sender instanceof Player player) {
            options.add("on");
            options.add("off");
            plugin.skills().skillsOf(plugin.profiles().get(player)).forEach(s -> options.add(s.id));
        }
        return StringUtil.copyPartialMatches(args[args.length - 1], options, new ArrayList<>());
    }
}
