package dev.xeaf.stolenitemadmin;

import dev.xeaf.stolenitemadmin.command.FindCommand;
import dev.xeaf.stolenitemadmin.command.InvseeCommand;
import dev.xeaf.stolenitemadmin.find.FindConfig;
import dev.xeaf.stolenitemadmin.listener.ContainerViewListener;
import dev.xeaf.stolenitemadmin.view.ViewManager;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * The plug-in: staff views of players' inventories and ender chests, online or offline, with the
 * shulker boxes and bundles inside them, and {@code /find} for containers and blocks.
 */
public final class StolenItemAdmin extends JavaPlugin {

    @Override
    public void onEnable() {
        saveDefaultConfig();
        ViewManager viewManager = new ViewManager(this);
        getServer().getPluginManager().registerEvents(new ContainerViewListener(viewManager), this);
        getCommand("invsee").setExecutor(new InvseeCommand(viewManager, false));
        getCommand("endersee").setExecutor(new InvseeCommand(viewManager, true));
        FindConfig findConfig = new FindConfig(getConfig().getInt("find.chunk-batch-size", 16),
                getConfig().getInt("find.chunk-batch-delay-ticks", 1));
        getCommand("find").setExecutor(new FindCommand(this, findConfig));
    }
}
