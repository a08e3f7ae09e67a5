package dev.xeaf.stolenitemadmin.live;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;

/**
 * Mirrors a live view into the target's own inventory (GUI slots 0-40, in the order of
 * {@code PlayerInventory.getContents()}) or ender chest: GUI slot i is the target's slot i.
 */
public record LiveInventoryMirror(Player target, boolean enderChest) implements LiveMirror {

    @Override
    public void push(Inventory gui) {
        Inventory real = enderChest ? target.getEnderChest() : target.getInventory();
        for (int i = 0; i < real.getSize(); i++) {
            real.setItem(i, gui.getItem(i));
        }
    }
}
