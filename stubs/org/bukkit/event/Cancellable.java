// Stand-in for the Paper API (org.bukkit.event.Cancellable): only what this plug-in calls.
package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();
    void setCancelled(boolean cancel);
}
