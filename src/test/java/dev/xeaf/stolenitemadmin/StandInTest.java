/*
 * Shared setup: each test gets a fresh server in its own temporary folder with an op named Admin,
 * plus helpers that act as a player and then run the server until idle, so scheduled and
 * background work has ended before any assertion.
 */
package dev.xeaf.stolenitemadmin;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.block.Container;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/** Starts the stand-in server with the plug-in, as plugin.yml loads it, and an op named Admin. */
abstract class StandInTest {

    @TempDir
    File folder;
    Server server;
    Player admin;

    @BeforeEach
    void start() throws Exception {
        server = Server.start(folder);
        // True joins as op; the other tests join players with false.
        admin = server.join("Admin", true);
    }

    /** Runs a command line as the player and lets the server finish what it started. */
    void run(Player player, String command) {
        server.dispatchCommand(player, command);
        server.runUntilIdle();
    }

    void click(Player player, int rawSlot, boolean right) {
        player.click(rawSlot, right);
        server.runUntilIdle();
    }

    void close(Player player) {
        player.closeInventory();
        server.runUntilIdle();
    }

    /**
     * Null when no view is open.
     */
    static String title(Player player) {
        return player.getOpenInventory() == null ? null
                : PlainTextComponentSerializer.plainText().serialize(player.getOpenInventory().title());
    }

    static ItemStack shulkerWith(ItemStack... contents) {
        ItemStack shulker = new ItemStack(Material.SHULKER_BOX);
        BlockStateMeta meta = (BlockStateMeta) shulker.getItemMeta();
        Container state = (Container) meta.getBlockState();
        state.getInventory().setContents(contents);
        // The edited state reaches the item only through setBlockState and then setItemMeta.
        meta.setBlockState(state);
        shulker.setItemMeta(meta);
        return shulker;
    }

    /**
     * The contents in slot order, with null for empty slots, as the tests index them.
     */
    static List<ItemStack> shulkerContents(ItemStack shulker) {
        return Arrays.asList(((Container) ((BlockStateMeta) shulker.getItemMeta()).getBlockState()).getInventory().getContents());
    }
}
