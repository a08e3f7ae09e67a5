package dev.xeaf.stolenitemadmin.find;

/** The box of blocks, bounds included, that a {@code /find} with a radius searches. */
public record ScanBounds(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {

    /** True when the 16x16 column whose lowest corner is at the given block meets the box. */
    public boolean overlapsColumn(int blockX, int blockZ) {
        return blockX <= maxX && blockX + 15 >= minX && blockZ <= maxZ && blockZ + 15 >= minZ;
    }

    /** True when the height lies within the box. */
    public boolean containsY(int y) {
        return y >= minY && y <= maxY;
    }

    /** True when the block lies within the box. */
    public boolean contains(int x, int y, int z) {
        return x >= minX && x <= maxX && containsY(y) && z >= minZ && z <= maxZ;
    }
}
