// Stand-in for the Paper API (org.bukkit.configuration.Configuration): only what this plug-in calls.
package org.bukkit.configuration;

public interface Configuration extends ConfigurationSection {
    Configuration getDefaults();
    void setDefaults(Configuration defaults);
}
