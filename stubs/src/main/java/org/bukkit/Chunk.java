// Stand-in for the Paper server API: a 16x16 column of blocks and block states.
package org.bukkit;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.block.BlockState;
import org.bukkit.generator.structure.GeneratedStructure;

public class Chunk {

    private final World world;
    private final int x;
    private final int z;
    private final Map<Integer, Material> blocks = new ConcurrentHashMap<>();
    private final Map<Integer, BlockState> states = new ConcurrentHashMap<>();
    volatile boolean loaded;

    Chunk(World world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    public int getX() {
        return x;
    }

    public int getZ() {
        return z;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public BlockState[] getTileEntities() {
        return states.values().toArray(new BlockState[0]);
    }

    /**
     * The three flags are ignored here, and the snapshot always copies the block map; in Bukkit
     * they choose whether the highest-block map and biome data are captured.
     */
    public ChunkSnapshot getChunkSnapshot(boolean maxBlockY, boolean biome, boolean biomeTemp) {
        return new ChunkSnapshot(new HashMap<>(blocks));
    }

    public Collection<GeneratedStructure> getStructures() {
        return world.structuresIn(x, z);
    }

    BlockState set(int localX, int y, int localZ, Material type, Location location) {
        int key = key(localX, y, localZ);
        blocks.put(key, type);
        BlockState state = BlockState.create(location, type);
        if (state == null) {
            states.remove(key);
        } else {
            states.put(key, state);
        }
        return state;
    }

    BlockState stateAt(int localX, int y, int localZ) {
        return states.get(key(localX, y, localZ));
    }

    static int key(int localX, int y, int localZ) {
        return ((y + 64) << 8) | (localZ << 4) | localX;
    }
}
