/*
 * Serves %cykclasses_<token>% placeholders from a player's loaded profile. onRequest returns empty
 * text when the player is null or has no loaded profile, otherwise resolves the stored and
 * effective classes once and switches on the lowercased token. Each case reads one profile value
 * or looks an id up in the class, content, level, stats or character services and turns it into
 * plain text.
 */
package fr.ixnovan.cykclasses.hook;

import fr.ixnovan.cykclasses.CykClasses;
import fr.ixnovan.cykclasses.content.Job;
import fr.ixnovan.cykclasses.content.Race;
import fr.ixnovan.cykclasses.content.Trait;
import fr.ixnovan.cykclasses.data.PlayerProfile;
import fr.ixnovan.cykclasses.model.RpgClass;
import fr.ixnovan.cykclasses.util.Text;

import java.util.ArrayList;
import java.util.List;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Placeholders PlaceholderAPI exposés pour les autres plugins (scoreboard,
 * TAB, menus...). Préfixe {@code %cykclasses_<jeton>%}.
 */
public final class PlaceholderHook extends PlaceholderExpansion {

    private final CykClasses plugin;

    public PlaceholderHook(CykClasses plugin) {
        this.plugin = plugin;
    }

    @Override
    public @NotNull String getIdentifier() {
        // This identifier forms the prefix placed before each token.
        return "cykclasses";
    }

    @Override
    public @NotNull String getAuthor() {
        return "ExampleDev";
    }

    @Override
    public @NotNull String getVersion() {
        return plugin.getPluginMeta().getVersion();
    }

    /** Survit au reload de PlaceholderAPI. */
    @Override
    public boolean persist() {
        return true;
    }

    @Override
    public @Nullable String onRequest(OfflinePlayer player, @NotNull String params) {
        if (player == null) return "";
        PlayerProfile profile = plugin.profiles().getIfLoaded(player.getUniqueId());
        // A player with no loaded profile gets empty text for every token, unknown ones included,
        // since this returns before the switch.
        if (profile == null) return "";
        RpgClass base = plugin.classes().get(profile.getClassId());
        // class and class_id follow the stored class id, while display uses this effective class
        // from the class service instead.
        RpgClass effective = plugin.classes().effective(profile);

        // Lowercasing makes tokens case-insensitive, so LEVEL and level give the same value.
        return switch (params.toLowerCase()) {
            // Class and display fall back to Aucune; every other failed lookup gives an empty
            // string.
            case "class" -> base == null ? "Aucune" : Text.plain(base.name);
            case "class_id" -> base == null ? "" : base.id;
            case "subclass" -> {
                RpgClass sub = plugin.classes().get(profile.getSubclassId());
                yield sub == null ? "" : Text.plain(sub.name);
            }
            case "display" -> effective == null ? "Aucune" : Text.plain(effective.name);
            case "level" -> String.valueOf(profile.getLevel());
            // XP values are truncated to whole numbers by the casts before printing.
            case "xp" -> String.valueOf((long) profile.getXp());
            case "xp_required" -> String.valueOf((long) plugin.levels().xpRequired(profile.getLevel()));
            // Current XP divided by the requirement for the current level, times 100, then
            // truncated by the int cast.
            case "xp_percent" -> String.valueOf((int) (profile.getXp() / plugin.levels().xpRequired(profile.getLevel()) * 100.0));
            case "mana" -> String.valueOf((int) profile.getMana());
            case "max_mana" -> String.valueOf((int) plugin.stats().maxMana(profile));
            case "race" -> {
                Race race = plugin.content().race(profile.getRaceId());
                yield race == null ? "" : Text.plain(race.name());
            }
            case "job" -> {
                Job job = plugin.content().job(profile.getJobId());
                yield job == null ? "" : Text.plain(job.name());
            }
            case "traits" -> {
                List<String> names = new ArrayList<>();
                for (String id : profile.getTraits()) {
                    Trait t = plugin.content().trait(id);
                    if (t != null) names.add(Text.plain(t.name()));
                }
                yield String.join(", ", names);
            }
            case "weaknesses" -> String.join(", ", plugin.character().allWeaknessLabels(profile));
            // The count is the size of the same label list, built again for this token.
            case "weaknesses_count" -> String.valueOf(plugin.character().allWeaknessLabels(profile).size());
            case "skill_points" -> String.valueOf(plugin.stats().availableSkillPoints(profile));
            case "attribute_points" -> String.valueOf(plugin.stats().availableAttributePoints(profile));
            // Prints groupe when party chat is on and global otherwise.
            case "party_chat" -> profile.isPartyChat() ? "groupe" : "global";
            default -> null; // placeholder inconnu → PAPI le laisse tel quel
        };
    }
}
