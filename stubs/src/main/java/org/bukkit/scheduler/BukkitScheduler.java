// Stand-in for the Bukkit API's scheduler: repeating tasks run at their period in ticks on the
// server's main thread, which calls tick() 20 times a second.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {
    private final List<Task> tasks = new ArrayList<>();
    private long tick;

    private static final class Task {
        final Runnable runnable;
        final long period;
        long next;

        Task(Runnable runnable, long next, long period) {
            this.runnable = runnable;
            this.next = next;
            this.period = period;
        }
    }

    public int scheduleSyncRepeatingTask(JavaPlugin plugin, Runnable task, long delay, long period) {
        tasks.add(new Task(task, tick + delay, Math.max(1, period)));
        return tasks.size();
    }

    public void tick() {
        for (Task task : new ArrayList<>(tasks)) {
            if (task.next <= tick) {
                task.next = tick + task.period;
                try {
                    task.runnable.run();
                } catch (RuntimeException e) {
                    System.out.println("A repeating task generated an exception: " + e);
                }
            }
        }
        tick++;
    }
}
