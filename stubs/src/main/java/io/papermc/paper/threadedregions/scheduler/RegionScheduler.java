// Stand-in for the Paper server API: runs a task for a region next tick (one thread runs every region here).
package io.papermc.paper.threadedregions.scheduler;

import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.plugin.Plugin;

public class RegionScheduler {

    private final Server server;

    public RegionScheduler(Server server) {
        this.server = server;
    }

    public void execute(Plugin plugin, World world, int chunkX, int chunkZ, Runnable run) {
        server.schedule(t -> run.run(), 1);
    }
}
