// Stand-in for the Paper server API: the main-thread scheduler.
package org.bukkit.scheduler;

import org.bukkit.Server;
import org.bukkit.plugin.Plugin;

public class BukkitScheduler {

    private final Server server;

    public BukkitScheduler(Server server) {
        this.server = server;
    }

    /**
     * The plugin is ignored and no task is returned, unlike Bukkit.
     */
    public void runTask(Plugin plugin, Runnable task) {
        server.schedule(t -> task.run(), 1);
    }
}
