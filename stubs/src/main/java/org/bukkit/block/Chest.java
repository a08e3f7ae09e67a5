// Stand-in for the Paper server API: a chest, alone or one half of a double chest.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.inventory.DoubleChestInventory;
import org.bukkit.inventory.Inventory;
import org.bukkit.loot.Lootable;

public class Chest extends Container implements Lootable {

    private DoubleChestInventory pair;

    Chest(Location location) {
        super(location, Material.CHEST);
    }

    /** The whole double chest's inventory when paired, else this chest's. */
    @Override
    public Inventory getInventory() {
        return pair != null ? pair : super.getInventory();
    }

    public Inventory getBlockInventory() {
        return super.getInventory();
    }

    /** Host: joins this chest to a double chest. */
    public void pair(DoubleChestInventory both) {
        pair = both;
    }
}
