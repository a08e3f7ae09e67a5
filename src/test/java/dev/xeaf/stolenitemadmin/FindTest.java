/*
 * Checks /find from command to final report: containers and blocks found in loaded chunks and in
 * chunks that are only saved, the nearest-first order, the radius limit, the natural or placed
 * label, reading region headers, and the inclusive edges of ScanBounds.
 */
package dev.xeaf.stolenitemadmin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.xeaf.stolenitemadmin.find.RegionFileScanner;
import dev.xeaf.stolenitemadmin.find.ScanBounds;

import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Chest;
import org.bukkit.block.Container;
import org.bukkit.generator.structure.GeneratedStructure;
import org.bukkit.inventory.ItemStack;
import org.bukkit.loot.LootTable;
import org.bukkit.util.BoundingBox;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class FindTest extends StandInTest {

    World world;

    @BeforeEach
    void world() {
        world = server.getWorlds().get(0);
    }

    /**
     * Places a container block and fills its slots from the first, so the filled-slot and item
     * counts in the report follow from the given stacks.
     */
    Container container(int x, int y, int z, Material type, ItemStack... items) {
        Container container = (Container) world.place(x, y, z, type);
        container.getInventory().setContents(items);
        return container;
    }

    /** The final report of a /find: its count line, then its hits. */
    List<String> find(String args) {
        // Cleared first so only this run's messages are searched; the tail is the count line plus
        // every hit line, found by counting the lines that start with "world " and stepping one
        // further back.
        admin.messages().clear();
        run(admin, "find " + args);
        List<String> lines = admin.messages();
        return lines.subList(lines.size() - 1 - (int) lines.stream().filter(l -> l.startsWith("world ")).count(), lines.size());
    }

    @Test
    void findContainersScansLoadedThenSavedChunksNearestFirst() {
        container(5, 64, 0, Material.CHEST, new ItemStack(Material.DIAMOND, 10));
        container(300, 64, 0, Material.BARREL, new ItemStack(Material.DIAMOND, 3), new ItemStack(Material.DIRT, 5));
        container(20, 64, 20, Material.CHEST, new ItemStack(Material.DIAMOND, 7));
        // An empty chest beside the one at x 20 makes a 54-slot double chest, which the report
        // shows as one container, so six container blocks give five in the unfiltered count.
        world.place(21, 64, 20, Material.CHEST);
        // The box spans x and z 35 to 45, so the chest at 40 64 40 is labelled natural.
        world.addStructure(new GeneratedStructure(new BoundingBox(35, 60, 35, 45, 70, 45)));
        container(40, 64, 40, Material.CHEST, new ItemStack(Material.DIAMOND, 2));
        container(10, 64, 10, Material.CHEST, new ItemStack(Material.STONE, 1));
        server.runUntilIdle();
        // The barrel at x 300 lies in chunk 18, which is unloaded once the server is idle, so it
        // can only be found through the saved chunks.
        assertFalse(world.isChunkLoaded(18, 0));

        // Each line gives filled slots out of the size, the item total and the matching count; the
        // barrel's 8 items are 3 diamonds and 5 dirt.
        assertEquals(List.of("Found 4 containers in 4 chunks (1 of them saved).",
                "world 5 64 0 CHEST: 1/27 slots, 10 items, 10 DIAMOND, placed",
                "world 20 64 20 CHEST: 1/54 slots, 7 items, 7 DIAMOND, placed",
                "world 40 64 40 CHEST: 1/27 slots, 2 items, 2 DIAMOND, natural",
                "world 300 64 0 BARREL: 2/27 slots, 8 items, 3 DIAMOND, placed"), find("containers DIAMOND"));
        // Scanning the saved chunk must not leave it loaded.
        assertFalse(world.isChunkLoaded(18, 0));
        assertEquals("Found 5 containers in 4 chunks (1 of them saved).", find("containers").get(0));
        // A radius of 50 leaves out the barrel at x 300, and with it the only saved chunk.
        assertEquals("Found 3 containers in 3 chunks (0 of them saved).", find("containers DIAMOND 50").get(0));
    }

    @Test
    void findBlocksScansLoadedThenSavedChunksWithinRadius() {
        // With a radius of 16 only the blocks at x 3 and x -10 (chunks 0 and -1) are found; the
        // one at x 300 lies in a saved chunk.
        for (int[] at : new int[][] {{3, 60, 3}, {-10, 70, 5}, {100, 64, 0}, {300, 10, 0}}) {
            world.place(at[0], at[1], at[2], Material.DIAMOND_BLOCK);
        }
        server.runUntilIdle();

        assertEquals(List.of("Found 2 blocks in 2 chunks (0 of them saved).",
                "world 3 60 3 DIAMOND_BLOCK: placed", "world -10 70 5 DIAMOND_BLOCK: placed"),
                find("blocks DIAMOND_BLOCK 16"));
        List<String> all = find("blocks DIAMOND_BLOCK");
        // Nearest first, the fifth line is the farthest hit, the block at x 300.
        assertEquals(List.of("Found 4 blocks in 4 chunks (1 of them saved).", "world 300 10 0 DIAMOND_BLOCK: placed"),
                List.of(all.get(0), all.get(4)));
        run(admin, "find blocks DIAMOND");
        // DIAMOND is an item, not a block, so the command refuses it.
        assertEquals("DIAMOND is not a block.", admin.messages().get(admin.messages().size() - 1));
    }

    @Test
    void lootTablesAndSpawnersMarkContainersNatural() {
        ((Chest) world.place(3, 64, 3, Material.CHEST)).setLootTable(new LootTable() {
        });
        world.place(8, 64, 8, Material.BARREL);
        world.place(10, 64, 8, Material.SPAWNER);
        // This barrel is 19 blocks from the spawner on x, beyond the reach of 8, so it stays
        // placed, while the one at 8 64 8 is 2 blocks off.
        world.place(-9, 64, -9, Material.BARREL);

        assertEquals(List.of("world 3 64 3 CHEST: 0/27 slots, 0 items, natural",
                "world 8 64 8 BARREL: 0/27 slots, 0 items, natural",
                "world -9 64 -9 BARREL: 0/27 slots, 0 items, placed"), find("containers").subList(1, 4));
    }

    @Test
    void regionHeadersListTheSavedChunks() throws Exception {
        Path region = Files.createDirectories(folder.toPath().resolve("world/region"));
        try (RandomAccessFile file = new RandomAccessFile(region.resolve("r.-1.2.mca").toFile(), "rw")) {
            // 8192 bytes passes the 4096-byte header minimum; the non-zero entries 0 and 33 give
            // chunks (-1*32 + 0, 2*32 + 0) = (-32, 64) and (-32 + 33 % 32, 64 + 33 / 32) = (-31,
            // 65).
            file.setLength(8192);
            file.seek(0);
            file.writeInt(0x201);
            file.seek(4 * 33);
            file.writeInt(0x301);
        }
        // A 100-byte file is shorter than a header, so it is skipped and adds no chunks.
        Files.write(region.resolve("r.0.0.mca"), new byte[100]);

        assertEquals(List.of(new RegionFileScanner.ChunkCoord(-32, 64), new RegionFileScanner.ChunkCoord(-31, 65)),
                RegionFileScanner.enumerateGeneratedChunks(world).get());
    }

    @Test
    void boundsMeetColumnsAndContainBlocksInclusively() {
        // Columns at x 16 and z -16 (reaching to -1) touch the box's edges, while x 32, x -32
        // (reaching only to -17) and z 17 miss it; corner blocks count as inside.
        ScanBounds bounds = new ScanBounds(-16, 0, -16, 16, 10, 16);
        assertTrue(bounds.overlapsColumn(16, -16) && bounds.overlapsColumn(-16, -32 + 16));
        assertFalse(bounds.overlapsColumn(32, 0) || bounds.overlapsColumn(-32, 0) || bounds.overlapsColumn(0, 17));
        assertTrue(bounds.contains(16, 10, -16));
        assertFalse(bounds.contains(0, 11, 0) || bounds.contains(17, 5, 0) || bounds.containsY(-1));
    }
}
