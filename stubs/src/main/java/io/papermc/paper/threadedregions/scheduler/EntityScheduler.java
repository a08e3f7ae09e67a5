// Stand-in for the Paper server API: runs a task next tick while the entity is still there, else its retired callback.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class EntityScheduler {

    private final Server server;
    private final Player entity;

    public EntityScheduler(Server server, Player entity) {
        this.server = server;
        this.entity = entity;
    }

    public void run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired) {
        server.schedule(t -> {
            if (entity.isOnline()) {
                task.accept(t);
            } else if (retired != null) {
                retired.run();
            }
        }, 1);
    }
}
