// Stand-in for the Paper server API: a view was closed, and why.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.InventoryView;

public class InventoryCloseEvent {

    public enum Reason {
        /**
         * Paper also has PLUGIN, DEATH and others.
         */
        PLAYER, OPEN_NEW, DISCONNECT
    }

    private final InventoryView view;
    private final Reason reason;

    public InventoryCloseEvent(InventoryView view, Reason reason) {
        this.view = view;
        this.reason = reason;
    }

    public HumanEntity getPlayer() {
        return view.getPlayer();
    }

    public Reason getReason() {
        return reason;
    }
}
