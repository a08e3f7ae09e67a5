// Stand-in for the Paper server API: runs tasks on the global region after a delay.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.Server;
import org.bukkit.plugin.Plugin;

public class GlobalRegionScheduler {

    private final Server server;

    public GlobalRegionScheduler(Server server) {
        this.server = server;
    }

    public void execute(Plugin plugin, Runnable run) {
        server.schedule(t -> run.run(), 1);
    }

    public void runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delayTicks) {
        server.schedule(task, delayTicks);
    }
}
