package dev.xeaf.stolenitemadmin.listener;

import dev.xeaf.stolenitemadmin.util.ContainerUtil;
import dev.xeaf.stolenitemadmin.util.UiTitles;
import dev.xeaf.stolenitemadmin.view.ContainerKind;
import dev.xeaf.stolenitemadmin.view.ContainerLink;
import dev.xeaf.stolenitemadmin.view.ViewManager;
import dev.xeaf.stolenitemadmin.view.ViewNode;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public final class ContainerViewListener implements Listener {

    private final ViewManager viewManager;

    public ContainerViewListener(ViewManager viewManager) {
        this.viewManager = viewManager;
    }

    /** Per-player profile lock: the target cannot log in while their profile is being edited. */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onPlayerLogin(AsyncPlayerPreLoginEvent event) {
        if (viewManager.isProfileLocked(event.getUniqueId())) {
            event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_OTHER,
                    Component.text("Your inventory is currently being audited by a staff member. Please wait.", NamedTextColor.RED));
        }
    }

    /**
     * The admin's click inside a live player inventory: either mirrors to the target (default
     * behavior) or, when they clicked a container item, opens a nested GUI for it.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player admin)) {
            return;
        }
        ViewNode current = viewManager.currentView(admin.getUniqueId());
        if (current == null) {
            return;
        }
        Inventory clicked = event.getClickedInventory();
        if (clicked == null || !clicked.equals(current.inventory())) {
            return; // click landed in the admin's own inventory, outside the window, etc. - ignore.
        }

        // Not a container-opening click: any left/right click that moves a held cursor, or any
        // other click type (shift, number key, middle, drop, etc.) stays a normal mirror edit.
        ItemStack cursor = event.getCursor();
        boolean movingCursorItem = cursor != null && !cursor.getType().isAir();
        ClickType clickType = event.getClick();
        boolean plainClick = clickType == ClickType.LEFT || clickType == ClickType.RIGHT;
        if (!movingCursorItem && plainClick) {
            ItemStack clickedItem = event.getCurrentItem();
            ContainerKind kind = ContainerUtil.detect(clickedItem);
            if (kind != null) {
                event.setCancelled(true); // don't also mirror this click - opening a container isn't a mirror edit.
                int slot = event.getSlot();
                String targetName = viewManager.ownerName(admin.getUniqueId());
                var child = ContainerUtil.buildGui(clickedItem, kind, UiTitles.container(targetName, kind));
                viewManager.openChild(admin, child, new ContainerLink(clicked, slot, kind), false);
                return;
            }
        }
        viewManager.scheduleMirrorIfPresent(clicked);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onDrag(InventoryDragEvent event) {
        if (event.isCancelled() || !(event.getWhoClicked() instanceof Player admin)) {
            return;
        }
        ViewNode current = viewManager.currentView(admin.getUniqueId());
        if (current == null || current.readOnly()) {
            return;
        }
        Inventory top = event.getView().getTopInventory();
        if (top.equals(current.inventory())) {
            viewManager.scheduleMirrorIfPresent(top);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onClose(InventoryCloseEvent event) {
        if (!(event.getPlayer() instanceof Player player)) {
            return;
        }
        if (!viewManager.hasSession(player.getUniqueId())) {
            return; // this player has no view session open
        }
        viewManager.handleClose(player, event);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // End any session the quitting player had open.
        viewManager.endSession(event.getPlayer().getUniqueId());
    }
}
