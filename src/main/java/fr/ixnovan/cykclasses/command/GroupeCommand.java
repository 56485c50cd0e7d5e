/*
 * One executor serves /groupe, /gc and /global, and all three are player-only. /gc toggles party
 * chat, or sends its arguments joined by spaces to the party. /global clears the profile's
 * party-chat flag. /groupe validates a sub-command, then delegates to PartyManager, except for
 * creer, which opens the party creation menu. Tab completion only applies to /groupe and offers
 * sub-commands, then online player names.
 */
package fr.ixnovan.cykclasses.command;

import fr.ixnovan.cykclasses.CykClasses;
import fr.ixnovan.cykclasses.gui.PartyCreateGui;
import fr.ixnovan.cykclasses.party.PartyManager;
import fr.ixnovan.cykclasses.util.Text;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;
import org.bukkit.util.StringUtil;

/** /groupe (gestion du groupe), /gc (chat de groupe) et /global (retour au chat public). */
public final class GroupeCommand implements TabExecutor {

    /**
     * This list is also the usage text. Its last entry, dissoudre, is the one handled by the
     * default branch below.
     */
    private static final List<String> SUBS = List.of(
            "creer", "inviter", "accepter", "refuser", "quitter", "exclure", "promouvoir", "dissoudre");
    /** Sub-commands that need a player name. */
    private static final List<String> NAMED = List.of("inviter", "exclure", "promouvoir");

    private final CykClasses plugin;

    public GroupeCommand(CykClasses plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            plugin.messages().send(sender, "command.player-only");
            return true;
        }
        PartyManager parties = plugin.parties();
        // One executor serves three commands, told apart by their registered name.
        switch (command.getName()) {
            case "gc" -> {
                if (args.length == 0) parties.togglePartyChat(player);
                else parties.chat(player, String.join(" ", args));
                return true;
            }
            case "global" -> {
                // This sets the flag to false rather than toggling it, and confirms even when
                // party chat was already off.
                plugin.profiles().get(player).setPartyChat(false);
                plugin.messages().send(player, "party.chat-off");
                return true;
            }
            default -> { }
        }
        // No argument gives an empty word, which is not in SUBS and so leads to the usage message.
        String sub = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
        if (!SUBS.contains(sub) || (NAMED.contains(sub) && args.length < 2)) {
            plugin.messages().send(sender, "command.usage", Text.ph("usage",
                    "/groupe " + (NAMED.contains(sub) ? sub + " <joueur>" : String.join("|", SUBS))));
            return true;
        }
        // accepter/refuser without a name take the last invite received.
        String name = args.length > 1 ? args[1] : null;
        switch (sub) {
            case "creer" -> new PartyCreateGui(plugin, player).open();
            case "inviter" -> {
                // name is never null here, because the NAMED check guarantees a second argument.
                Player target = Bukkit.getPlayerExact(name);
                if (target == null) {
                    plugin.messages().send(sender, "command.unknown-player", Text.ph("player", name));
                } else {
                    parties.invite(player, target);
                }
            }
            case "accepter" -> parties.accept(player, name);
            case "refuser" -> parties.deny(player, name);
            case "quitter" -> parties.leave(player);
            case "exclure" -> parties.kick(player, name);
            case "promouvoir" -> parties.promote(player, name);
            // Only dissoudre reaches this branch, since the validation above rejects every word
            // outside SUBS.
            default -> parties.disband(player);
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> options = new ArrayList<>();
        if (command.getName().equals("groupe")) {
            if (args.length == 1) {
                options.addAll(SUBS);
            } else if (args.length == 2 && (NAMED.contains(args[0].toLowerCase(Locale.ROOT))
                    || args[0].equalsIgnoreCase("accepter") || args[0].equalsIgnoreCase("refuser"))) {
                // accepter and refuser also get player names, even though their name is optional.
                Bukkit.getOnlinePlayers().forEach(p -> options.add(p.getName()));
            }
        }
        return StringUtil.copyPartialMatches(args[args.length - 1], options, new ArrayList<>());
    }
}
