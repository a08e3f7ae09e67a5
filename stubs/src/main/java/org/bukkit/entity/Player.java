// Stand-in for the Paper server API: an online player with an inventory, an ender chest, a cursor and an open view.
package org.bukkit.entity;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class Player implements HumanEntity, CommandSender {

    private final Server server;
    private final String name;
    private final UUID uuid;
    private final boolean op;
    private final Location location;
    // 0-35 main, 36 boots, 37 legs, 38 chest, 39 helmet, 40 offhand: the order of PlayerInventory.getContents()
    private final Inventory inventory = new Inventory(41, null, null);
    private final Inventory enderChest = new Inventory(27, null, null);
    private final EntityScheduler scheduler;
    private final List<String> messages = new CopyOnWriteArrayList<>();
    private ItemStack cursor;
    private InventoryView view;

    /** Host: a player who joined. */
    public Player(Server server, String name, UUID uuid, boolean op, Location location) {
        this.server = server;
        this.name = name;
        this.uuid = uuid;
        this.op = op;
        this.location = location;
        this.scheduler = new EntityScheduler(server, this);
    }

    @Override
    public String getName() {
        return name;
    }

    public UUID getUniqueId() {
        return uuid;
    }

    public boolean isOnline() {
        return server.getPlayerExact(name) == this;
    }

    /** Ops have every permission; the plug-in's permissions default to op. */
    @Override
    public boolean hasPermission(String permission) {
        return op;
    }

    @Override
    public void sendMessage(Component message) {
        String text = PlainTextComponentSerializer.plainText().serialize(message);
        messages.add(text);
        System.out.println("[" + name + "] " + text);
    }

    /** Host: every message this player was told. */
    public List<String> messages() {
        return messages;
    }

    public Location getLocation() {
        return location;
    }

    public World getWorld() {
        return location.getWorld();
    }

    public Inventory getInventory() {
        return inventory;
    }

    public Inventory getEnderChest() {
        return enderChest;
    }

    public ItemStack getItemOnCursor() {
        return cursor;
    }

    public EntityScheduler getScheduler() {
        return scheduler;
    }

    public InventoryView getOpenInventory() {
        return view;
    }

    /** Opens a view, first closing the open one with reason OPEN_NEW. */
    public InventoryView openInventory(Inventory top) {
        if (view != null) {
            closeInventory(InventoryCloseEvent.Reason.OPEN_NEW);
        }
        view = new InventoryView(this, top);
        return view;
    }

    public void closeInventory() {
        closeInventory(InventoryCloseEvent.Reason.PLAYER);
    }

    /** Closes the open view; the cursor's stack goes back into the player's inventory. */
    public void closeInventory(InventoryCloseEvent.Reason reason) {
        InventoryView closed = view;
        if (closed == null) {
            return;
        }
        view = null;
        server.getPluginManager().callEvent(new InventoryCloseEvent(closed, reason));
        if (cursor != null && inventory.firstEmpty() >= 0) {
            inventory.setItem(inventory.firstEmpty(), cursor);
            cursor = null;
        }
    }

    /**
     * Host: a left or right click on a raw slot of the open view (the top inventory's slots, then
     * this player's 0-40), fired as an event and, unless cancelled, moving the items as Minecraft does.
     */
    public void click(int rawSlot, boolean right) {
        if (view == null) {
            return;
        }
        Inventory top = view.getTopInventory();
        Inventory clicked = rawSlot < top.getSize() ? top : inventory;
        int slot = rawSlot < top.getSize() ? rawSlot : rawSlot - top.getSize();
        ItemStack current = clicked.getItem(slot);
        InventoryClickEvent event = new InventoryClickEvent(view, clicked, slot,
                right ? ClickType.RIGHT : ClickType.LEFT, cursor, current);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return;
        }
        if (cursor == null) {
            if (current != null) {
                int taken = right ? (current.getAmount() + 1) / 2 : current.getAmount();
                cursor = current.clone();
                cursor.setAmount(taken);
                current.setAmount(current.getAmount() - taken);
                clicked.setItem(slot, current);
            }
        } else if (current == null || current.isSimilar(cursor)) {
            int held = current == null ? 0 : current.getAmount();
            int put = Math.min(right ? 1 : cursor.getAmount(), 64 - held);
            ItemStack placed = cursor.clone();
            placed.setAmount(held + put);
            clicked.setItem(slot, placed);
            cursor.setAmount(cursor.getAmount() - put);
            cursor = cursor.getAmount() > 0 ? cursor : null;
        } else {
            clicked.setItem(slot, cursor);
            cursor = current.clone();
        }
    }

    /** Host: drags the cursor's stack over raw slots of the open view, split evenly, as an event. */
    public void drag(int... rawSlots) {
        if (view == null || cursor == null) {
            return;
        }
        InventoryDragEvent event = new InventoryDragEvent(view);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return;
        }
        int each = cursor.getAmount() / rawSlots.length;
        Inventory top = view.getTopInventory();
        for (int rawSlot : rawSlots) {
            Inventory target = rawSlot < top.getSize() ? top : inventory;
            int slot = rawSlot < top.getSize() ? rawSlot : rawSlot - top.getSize();
            ItemStack current = target.getItem(slot);
            if (current == null || current.isSimilar(cursor)) {
                ItemStack placed = cursor.clone();
                placed.setAmount((current == null ? 0 : current.getAmount()) + each);
                target.setItem(slot, placed);
                cursor.setAmount(cursor.getAmount() - each);
            }
        }
        cursor = cursor.getAmount() > 0 ? cursor : null;
    }
}
