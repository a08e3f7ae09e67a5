/*
 * Opens a GUI copy of a player's inventory or ender chest for an admin and ties it to the target
 * through ViewManager. An online target is copied straight from their inventory, and
 * LiveInventoryMirror pushes GUI slot i back to the target's slot i. An offline target's data is
 * resolved off the server thread, then the GUI is built on the admin's thread from the NBT list
 * under Inventory or EnderItems. A close callback turns the GUI back into tags and saves the whole
 * .dat.
 */
package dev.xeaf.stolenitemadmin.command;

import dev.xeaf.stolenitemadmin.live.LiveInventoryMirror;
import dev.xeaf.stolenitemadmin.nbt.OfflineDataService;
import dev.xeaf.stolenitemadmin.nbt.OfflineGuiBuilder;
import dev.xeaf.stolenitemadmin.nbt.OfflineItemUtil;
import dev.xeaf.stolenitemadmin.util.PlayerResolver;
import dev.xeaf.stolenitemadmin.util.UiTitles;
import dev.xeaf.stolenitemadmin.view.ViewManager;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

/**
 * {@code /invsee <player>} and {@code /endersee <player>}: opens the player's inventory or ender
 * chest, live while they are online, else from their saved {@code .dat}, which is written back when
 * the view closes.
 */
public final class InvseeCommand implements CommandExecutor {

    /**
     * Five rows of nine; a player's contents fill slots 0-40 of it, so the last four slots stay
     * empty.
     */
    private static final int INVENTORY_VIEW_SIZE = 45;
    private static final int ENDER_CHEST_SIZE = 27;

    private final ViewManager viewManager;
    private final boolean enderChest;

    /**
     * @param enderChest true for {@code /endersee}, false for {@code /invsee}
     */
    public InvseeCommand(ViewManager viewManager, boolean enderChest) {
        this.viewManager = viewManager;
        this.enderChest = enderChest;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player admin)) {
            sender.sendMessage(Component.text("Only players can open inventories.", NamedTextColor.RED));
            return true;
        }
        // False makes Bukkit show the command's usage.
        if (args.length != 1) {
            return false;
        }
        // An online match wins; saved data is only read when no online player is found.
        Player target = PlayerResolver.findOnlinePlayer(args[0]);
        if (target != null) {
            openLive(admin, target);
            return true;
        }
        Plugin plugin = viewManager.plugin();
        admin.sendMessage(Component.text(args[0] + " is offline - loading their saved data...", NamedTextColor.GRAY));
        // The file is read on the common pool so the server thread does not wait on disk; the
        // result is handed back to the admin's own thread before any inventory is built or opened.
        CompletableFuture.supplyAsync(() -> PlayerResolver.resolveOfflinePlayerData(args[0], plugin.getLogger()))
                .thenAccept(data -> PlayerResolver.runOnPlayerThread(plugin, admin, () -> openOffline(admin, args[0], data)));
        return true;
    }

    private void openLive(Player admin, Player target) {
        Inventory source = enderChest ? target.getEnderChest() : target.getInventory();
        Component title = enderChest ? UiTitles.enderChest(target.getName()) : UiTitles.inventory(target.getName());
        Inventory gui = Bukkit.createInventory(null, enderChest ? ENDER_CHEST_SIZE : INVENTORY_VIEW_SIZE, title);
        ItemStack[] contents = source.getContents();
        // The copy stops at the shorter of the two, so extra GUI slots stay empty.
        for (int i = 0; i < contents.length && i < gui.getSize(); i++) {
            gui.setItem(i, contents[i]);
        }
        viewManager.openRoot(admin, gui, false, target.getName(), new LiveInventoryMirror(target, enderChest));
    }

    private void openOffline(Player admin, String name, Optional<PlayerResolver.OfflinePlayerData> found) {
        if (found.isEmpty()) {
            admin.sendMessage(Component.text("No saved data found for " + name + ".", NamedTextColor.RED));
            return;
        }
        PlayerResolver.OfflinePlayerData data = found.get();
        Logger logger = viewManager.plugin().getLogger();
        Map<String, Object> root = data.nbtData();
        // The same key is read here and replaced on save, so only that list changes.
        String key = enderChest ? "EnderItems" : "Inventory";
        // The data version goes to both the build and the conversion back to tags, so items are
        // read and written against the file's own version.
        int dataVersion = OfflineItemUtil.dataVersionOf(root);
        List<Map<String, Object>> items = OfflineItemUtil.asCompoundList(root.get(key));
        OfflineGuiBuilder.BuildResult snapshot = enderChest
                ? OfflineGuiBuilder.buildContainerSnapshot(items, ENDER_CHEST_SIZE,
                        UiTitles.offline(UiTitles.enderChest(data.name())), dataVersion, logger)
                : OfflineGuiBuilder.buildPlayerInventorySnapshot(items,
                        UiTitles.offline(UiTitles.inventory(data.name())), dataVersion, logger);
        viewManager.lockOfflineProfile(admin.getUniqueId(), data.uuid());
        viewManager.openRoot(admin, snapshot.inventory(), false, data.name(), null, gui -> {
            // A copy of the whole root keeps every other tag of the player file, in its file
            // order, and leaves root itself untouched.
            Map<String, Object> edited = new LinkedHashMap<>(root);
            edited.put(key, enderChest
                    ? OfflineGuiBuilder.toContainerTags(gui, snapshot.unparseableOriginals(), dataVersion, logger)
                    : OfflineGuiBuilder.toPlayerInventoryTags(gui, snapshot.unparseableOriginals(), dataVersion, logger));
            // Runs on close, so each time the view closes the whole .dat is rewritten with the
            // edited list.
            OfflineDataService.savePlayerData(data.file(), edited, logger);
        });
    }
}
