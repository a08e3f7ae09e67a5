// Stand-in for the Paper server API: the static door to the one running server.
package org.bukkit;

import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;

import java.io.File;
import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {

    private static Server server;

    private Bukkit() {
    }

    public static Server getServer() {
        return server;
    }

    /** Host: the server that the static calls reach (each start replaces it). */
    public static void setServer(Server running) {
        // This stub replaces any earlier server; Bukkit itself refuses to set its server a second
        // time.
        server = running;
    }

    public static List<World> getWorlds() {
        return server.getWorlds();
    }

    public static File getWorldContainer() {
        return server.getWorldContainer();
    }

    public static UnsafeValues getUnsafe() {
        return server.getUnsafe();
    }

    public static Player getPlayerExact(String name) {
        return server.getPlayerExact(name);
    }

    public static Player getPlayer(String name) {
        return server.getPlayer(name);
    }

    public static OfflinePlayer getOfflinePlayer(String name) {
        return server.getOfflinePlayer(name);
    }

    public static Inventory createInventory(InventoryHolder owner, int size, Component title) {
        // This stub ignores the owner and passes null, unlike Bukkit, whose inventory reports the
        // given holder.
        return new Inventory(size, title, null);
    }

    public static BukkitScheduler getScheduler() {
        return server.getScheduler();
    }

    public static RegionScheduler getRegionScheduler() {
        return server.getRegionScheduler();
    }

    public static GlobalRegionScheduler getGlobalRegionScheduler() {
        return server.getGlobalRegionScheduler();
    }
}
