// Stand-in for the Bukkit API's server: it hands out the scheduler that the console ticks.
package org.bukkit;

import org.bukkit.scheduler.BukkitScheduler;

public class Server {
    private final BukkitScheduler scheduler = new BukkitScheduler();

    public BukkitScheduler getScheduler() {
        return scheduler;
    }
}
