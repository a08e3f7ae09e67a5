// Stand-in for the Paper server API: a block with data of its own (a container or a spawner).
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;

public class BlockState implements Cloneable {

    private final Location location;
    private final Material type;

    protected BlockState(Location location, Material type) {
        this.location = location;
        this.type = type;
    }

    /** Host: the state that a block of this type holds, or null when it holds none. */
    public static BlockState create(Location location, Material type) {
        return switch (type) {
            case CHEST -> new Chest(location);
            case BARREL -> new Barrel(location);
            case SHULKER_BOX -> new Container(location, type);
            case SPAWNER -> new BlockState(location, type);
            default -> null;
        };
    }

    public Material getType() {
        return type;
    }

    public Location getLocation() {
        return location;
    }

    public int getX() {
        return location.getBlockX();
    }

    public int getY() {
        return location.getBlockY();
    }

    public int getZ() {
        return location.getBlockZ();
    }

    /** Host: a detached copy, as item metas hand out. */
    public BlockState copy() {
        try {
            return (BlockState) clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
