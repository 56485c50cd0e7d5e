// Stand-in for the Paper API (org.bukkit.configuration.file.FileConfigurationOptions): only what this plug-in calls.
package org.bukkit.configuration.file;

public class FileConfigurationOptions {
    private boolean copyDefaults;

    public boolean copyDefaults() { return copyDefaults; }

    /** When true, saving writes the defaults' values that the configuration lacks. */
    public FileConfigurationOptions copyDefaults(boolean value) {
        copyDefaults = value;
        return this;
    }
}
