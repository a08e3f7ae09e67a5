// Stand-in for the Paper server API: what a player has open: a top inventory over their own.
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.HumanEntity;

public record InventoryView(HumanEntity player, Inventory top) {

    public HumanEntity getPlayer() {
        return player;
    }

    public Inventory getTopInventory() {
        return top;
    }

    public Component title() {
        return top.title();
    }
}
