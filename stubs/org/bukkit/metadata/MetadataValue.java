// Stand-in for the Paper API (org.bukkit.metadata.MetadataValue): only what this plug-in calls.
package org.bukkit.metadata;

public interface MetadataValue {
    Object value();
}
