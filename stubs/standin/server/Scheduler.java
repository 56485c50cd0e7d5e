// Stand-in server: loads this plug-in as Paper does and drives it from a console; not a Minecraft server.
package standin.server;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/** Tasks run on the server tick they are due, in the order they were scheduled; a delay under 1 means the next tick. */
final class Scheduler implements BukkitScheduler {

    private final StandinServer server;
    private final List<Task> tasks = new ArrayList<>();
    private long currentTick;

    Scheduler(StandinServer server) {
        this.server = server;
    }

    private final class Task implements BukkitTask {
        final Plugin plugin;
        final Runnable runnable;
        final long period;
        long due;
        boolean cancelled;

        Task(Plugin plugin, Runnable runnable, long delay, long period) {
            this.plugin = plugin;
            this.runnable = runnable;
            this.period = period;
            this.due = currentTick + Math.max(1, delay);
        }

        @Override
        public void cancel() { cancelled = true; }
    }

    private synchronized BukkitTask add(Plugin plugin, Runnable task, long delay, long period) {
        Task t = new Task(plugin, task, delay, period);
        tasks.add(t);
        return t;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) { return add(plugin, task, 0, -1); }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return add(plugin, task, delay, -1); }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return add(plugin, task, delay, Math.max(1, period));
    }

    void tick() {
        currentTick++;
        List<Task> due;
        synchronized (this) {
            tasks.removeIf(t -> t.cancelled);
            due = new ArrayList<>();
            for (Task t : tasks) if (t.due <= currentTick) due.add(t);
        }
        for (Task t : due) {
            if (t.cancelled) continue;
            if (t.period > 0) t.due = currentTick + t.period;
            else t.cancelled = true;
            try {
                t.runnable.run();
            } catch (Throwable e) {
                server.error(e, "Task of " + t.plugin.getName() + " generated an exception");
            }
        }
    }

    /** Cancels the tasks of a plug-in being disabled. */
    synchronized void cancelTasks(Plugin plugin) {
        for (Task t : tasks) if (t.plugin == plugin) t.cancelled = true;
    }
}
