// Stand-in for the Paper server API: a copy of a chunk's block types.
package org.bukkit;

import java.util.Map;

public class ChunkSnapshot {

    private final Map<Integer, Material> blocks;

    ChunkSnapshot(Map<Integer, Material> blocks) {
        this.blocks = blocks;
    }

    public Material getBlockType(int x, int y, int z) {
        return blocks.getOrDefault(Chunk.key(x, y, z), Material.AIR);
    }
}
