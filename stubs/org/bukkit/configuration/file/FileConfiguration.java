// Stand-in for the Paper API (org.bukkit.configuration.file.FileConfiguration): only what this plug-in calls.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bukkit.configuration.Configuration;
import org.bukkit.configuration.MemorySection;

public abstract class FileConfiguration extends MemorySection implements Configuration {
    private final FileConfigurationOptions options = new FileConfigurationOptions();
    private Configuration defaults;

    @Override
    public Configuration getDefaults() { return defaults; }

    /**
     * A null defaults is stored here, unlike Bukkit, which rejects it with an
     * IllegalArgumentException.
     */
    @Override
    public void setDefaults(Configuration defaults) { this.defaults = defaults; }

    public FileConfigurationOptions options() { return options; }

    public void save(File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) parent.mkdirs();
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }

    public abstract String saveToString();
}
