// Stand-in for the Paper server API: what a player has open: a top inventory over their own.
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.HumanEntity;

public record InventoryView(HumanEntity player, Inventory top, Inventory bottom) {

    public HumanEntity getPlayer() {
        return player;
    }

    public Inventory getTopInventory() {
        return top;
    }

    public Inventory getBottomInventory() {
        return bottom;
    }

    public Component title() {
        return top.title();
    }
}
