// Stand-in for the Paper server API: a world of chunks that load, unload, and are saved to region file headers.
package org.bukkit;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.block.BlockState;
import org.bukkit.block.Chest;
import org.bukkit.entity.Player;
import org.bukkit.generator.structure.GeneratedStructure;
import org.bukkit.inventory.DoubleChestInventory;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.BoundingBox;

public class World {

    /** Chunks within this many chunks of a player stay loaded. */
    static final int VIEW_DISTANCE = 8;

    private final Server server;
    private final String name;
    private final File folder;
    private final Map<Long, Chunk> chunks = new ConcurrentHashMap<>();
    private final Map<Long, Set<Plugin>> tickets = new ConcurrentHashMap<>();
    private final List<GeneratedStructure> structures = new CopyOnWriteArrayList<>();

    public World(Server server, String name, File folder) {
        this.server = server;
        this.name = name;
        this.folder = folder;
    }

    public String getName() {
        return name;
    }

    public File getWorldFolder() {
        return folder;
    }

    public int getMinHeight() {
        return -64;
    }

    public int getMaxHeight() {
        return 320;
    }

    public Chunk[] getLoadedChunks() {
        return chunks.values().stream().filter(Chunk::isLoaded).toArray(Chunk[]::new);
    }

    public boolean isChunkLoaded(int x, int z) {
        Chunk chunk = chunks.get(key(x, z));
        return chunk != null && chunk.isLoaded();
    }

    /** Loads the chunk, making an empty one where none was ever generated. */
    public Chunk getChunkAt(int x, int z) {
        Chunk chunk = chunks.computeIfAbsent(key(x, z), k -> new Chunk(this, x, z));
        chunk.loaded = true;
        return chunk;
    }

    /** Completes on the next tick: the chunk, or null when it was never generated and may not be. */
    public CompletableFuture<Chunk> getChunkAtAsync(int x, int z, boolean generate) {
        CompletableFuture<Chunk> future = new CompletableFuture<>();
        server.schedule(task -> future.complete(
                generate || chunks.containsKey(key(x, z)) ? getChunkAt(x, z) : null), 1);
        return future;
    }

    public void addPluginChunkTicket(int x, int z, Plugin plugin) {
        tickets.computeIfAbsent(key(x, z), k -> ConcurrentHashMap.newKeySet()).add(plugin);
    }

    public void removePluginChunkTicket(int x, int z, Plugin plugin) {
        tickets.computeIfPresent(key(x, z), (k, holders) -> {
            holders.remove(plugin);
            return holders.isEmpty() ? null : holders;
        });
    }

    public boolean unloadChunk(int x, int z, boolean save) {
        Chunk chunk = chunks.get(key(x, z));
        if (chunk == null || !chunk.isLoaded()) {
            return false;
        }
        chunk.loaded = false;
        if (save) {
            writeRegionHeader(x, z);
        }
        return true;
    }

    /** Host: sets a block, loading its chunk; a chest beside a lone chest joins it as a double chest. */
    public BlockState place(int x, int y, int z, Material type) {
        BlockState state = getChunkAt(x >> 4, z >> 4).set(x & 15, y, z & 15, type, new Location(this, x, y, z));
        if (state instanceof Chest chest) {
            for (int[] d : new int[][] {{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
                if (stateAt(x + d[0], y, z + d[1]) instanceof Chest other
                        && !(other.getInventory() instanceof DoubleChestInventory)) {
                    DoubleChestInventory both = new DoubleChestInventory(other.getBlockInventory(), chest.getBlockInventory());
                    other.pair(both);
                    chest.pair(both);
                    break;
                }
            }
        }
        return state;
    }

    /** Host: a generated structure of this world. */
    public void addStructure(GeneratedStructure structure) {
        structures.add(structure);
    }

    Collection<GeneratedStructure> structuresIn(int chunkX, int chunkZ) {
        BoundingBox column = new BoundingBox(chunkX * 16, getMinHeight(), chunkZ * 16,
                chunkX * 16 + 16, getMaxHeight(), chunkZ * 16 + 16);
        return structures.stream().filter(s -> s.getBoundingBox().overlaps(column)).toList();
    }

    /** Saves and unloads the loaded chunks that no ticket holds and no player is near. */
    void unloadIdleChunks(Collection<Player> players) {
        for (Chunk chunk : getLoadedChunks()) {
            boolean near = players.stream().anyMatch(p -> p.getWorld() == this
                    && Math.abs((p.getLocation().getBlockX() >> 4) - chunk.getX()) <= VIEW_DISTANCE
                    && Math.abs((p.getLocation().getBlockZ() >> 4) - chunk.getZ()) <= VIEW_DISTANCE);
            if (!near && !tickets.containsKey(key(chunk.getX(), chunk.getZ()))) {
                unloadChunk(chunk.getX(), chunk.getZ(), true);
            }
        }
    }

    private BlockState stateAt(int x, int y, int z) {
        Chunk chunk = chunks.get(key(x >> 4, z >> 4));
        return chunk == null ? null : chunk.stateAt(x & 15, y, z & 15);
    }

    // The chunk's data stays in memory; the file gets the location entry that marks it saved.
    private void writeRegionHeader(int x, int z) {
        File file = new File(folder, "region/r." + (x >> 5) + "." + (z >> 5) + ".mca");
        file.getParentFile().mkdirs();
        try (RandomAccessFile region = new RandomAccessFile(file, "rw")) {
            if (region.length() < 8192) {
                region.setLength(8192);
            }
            int index = (x & 31) + (z & 31) * 32;
            region.seek(4L * index);
            region.writeInt((2 + index) << 8 | 1);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static long key(int x, int z) {
        return ((long) x << 32) | (z & 0xFFFFFFFFL);
    }
}
