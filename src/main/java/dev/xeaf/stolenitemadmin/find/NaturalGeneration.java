package dev.xeaf.stolenitemadmin.find;

import java.util.Collection;
import java.util.List;

import org.bukkit.Chunk;
import org.bukkit.block.Container;
import org.bukkit.generator.structure.GeneratedStructure;
import org.bukkit.loot.Lootable;

/**
 * Signs that world generation, not a player, placed a container or block: it lies in a generated
 * structure, its loot table has not been rolled yet, or it sits beside a spawner (a dungeon).
 */
public final class NaturalGeneration {

    /** How many blocks a dungeon's chest may lie from its spawner on each axis. */
    private static final int SPAWNER_REACH = 8;

    private NaturalGeneration() {
    }

    /** The position of a spawner. */
    public record SpawnerPos(int x, int y, int z) {
    }

    /** The generated structures that reach into the chunk. */
    public static Collection<GeneratedStructure> structuresIn(Chunk chunk) {
        return chunk.getStructures();
    }

    /** True when the block lies inside one of the structures' bounding boxes. */
    public static boolean isWithin(Collection<GeneratedStructure> structures, int x, int y, int z) {
        for (GeneratedStructure structure : structures) {
            if (structure.getBoundingBox().contains(x, y, z)) {
                return true;
            }
        }
        return false;
    }

    /** True when the container still holds the loot table that fills it when first opened. */
    public static boolean hasUnresolvedLootTable(Container container) {
        return container instanceof Lootable lootable && lootable.getLootTable() != null;
    }

    /** True when the block lies within {@value #SPAWNER_REACH} blocks of a spawner on every axis. */
    public static boolean isNearSpawner(List<SpawnerPos> spawners, int x, int y, int z) {
        for (SpawnerPos spawner : spawners) {
            if (Math.abs(spawner.x() - x) <= SPAWNER_REACH && Math.abs(spawner.y() - y) <= SPAWNER_REACH
                    && Math.abs(spawner.z() - z) <= SPAWNER_REACH) {
                return true;
            }
        }
        return false;
    }
}
