// Stand-in for the Paper server API: a barrel.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.loot.Lootable;

public class Barrel extends Container implements Lootable {

    Barrel(Location location) {
        super(location, Material.BARREL);
    }
}
