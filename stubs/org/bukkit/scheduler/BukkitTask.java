// Stand-in for the Paper API (org.bukkit.scheduler.BukkitTask): only what this plug-in calls.
package org.bukkit.scheduler;

public interface BukkitTask {
    void cancel();
}
