// Stand-in for the Paper API (org.bukkit.metadata.Metadatable): only what this plug-in calls.
package org.bukkit.metadata;

import org.bukkit.plugin.Plugin;

public interface Metadatable {
    void setMetadata(String key, MetadataValue value);
    boolean hasMetadata(String key);
    void removeMetadata(String key, Plugin owningPlugin);
}
