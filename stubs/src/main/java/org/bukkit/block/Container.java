// Stand-in for the Paper server API: a block that holds an inventory; chests and barrels may also hold a loot table.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.bukkit.loot.LootTable;

public class Container extends BlockState {

    private Inventory inventory;
    private LootTable lootTable;

    Container(Location location, Material type) {
        super(location, type);
        // Always 27 slots here, whatever the type; in Paper a hopper holds 5.
        inventory = new Inventory(27, null, location);
    }

    public Inventory getInventory() {
        return inventory;
    }

    public LootTable getLootTable() {
        return lootTable;
    }

    public void setLootTable(LootTable table) {
        lootTable = table;
    }

    @Override
    public BlockState copy() {
        Container copy = (Container) super.copy();
        copy.inventory = new Inventory(inventory.getSize(), null, getLocation());
        copy.inventory.setContents(inventory.getContents());
        return copy;
    }
}
