// Stand-in for the PlaceholderAPI API (me.clip.placeholderapi.expansion.PlaceholderExpansion): only what this plug-in calls.
package me.clip.placeholderapi.expansion;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.OfflinePlayer;

/** A set of placeholders %identifier_params%, answered by onRequest once registered. */
public abstract class PlaceholderExpansion {

    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    /** Whether the expansion stays registered across a PlaceholderAPI reload. */
    public boolean persist() {
        return false;
    }

    /** The value of one placeholder, or null to leave it as it is. */
    public String onRequest(OfflinePlayer player, String params) {
        return null;
    }

    /** Makes PlaceholderAPI.setPlaceholders ask this expansion for its identifier. */
    public boolean register() {
        return PlaceholderAPI.register(this);
    }
}
