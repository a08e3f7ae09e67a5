/*
 * Finds containers, or blocks of one material, across the given worlds in two phases and reports
 * each hit through a ScanSession. Phase 1 visits every currently loaded chunk that passes the
 * bounds, nearest to the origin first, each on its own region task; the last one to finish calls
 * completePhase1 and starts phase 2. Phase 2 lists each world's generated chunks on disk, drops
 * loaded ones and those outside the bounds, and loads the rest in delayed batches under a plugin
 * chunk ticket, unloading only chunks it loaded itself. Block searches copy each chunk into a
 * snapshot and scan the copy asynchronously, while container searches read block entities in
 * place. Cancellation or a reached hit ceiling stops further batches, and markDone is called when
 * the pending-world count reaches zero.
 */
package dev.xeaf.stolenitemadmin.find;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.ChunkSnapshot;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.BlockState;
import org.bukkit.block.Chest;
import org.bukkit.block.Container;
import org.bukkit.generator.structure.GeneratedStructure;
import org.bukkit.inventory.DoubleChestInventory;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class WorldScanner {

    static final int ABSOLUTE_HIT_CEILING = 50_000;

    private WorldScanner() {
    }

    /**
     * Identifies one loaded chunk found in phase 1; keeping the world lets chunks from several
     * worlds share one list and one sort.
     */
    private record ChunkPos(World world, int chunkX, int chunkZ) {
    }

    /**
     * The work done on one phase-2 chunk. The chunk may be null when the async load returns
     * nothing. Every implementation must call onDone exactly once on every path, because onDone
     * releases the chunk ticket, counts the chunk and counts down the batch; without it the next
     * batch is never scheduled.
     */
    @FunctionalInterface
    private interface PerChunkDeepTask<T> {
        void run(@NotNull Plugin plugin, @Nullable Chunk chunk, @NotNull World world,
                 int chunkX, int chunkZ, @NotNull ScanSession<T> session,
                 @NotNull Runnable onDone);
    }

    /**
     * Gathers the loaded chunks of each world whose column passes bounds.overlapsColumn, tested at
     * the chunk's lowest block corner, then orders them nearest first.
     */
    private static List<ChunkPos> collectLoadedChunks(@NotNull List<World> worlds,
                                                      @Nullable ScanBounds bounds,
                                                      @Nullable Location origin) {
        List<ChunkPos> all = new ArrayList<>();
        for (World world : worlds) {
            for (Chunk chunk : world.getLoadedChunks()) {
                int cx = chunk.getX();
                int cz = chunk.getZ();
                // Chunk to block coordinate: chunk -3 gives -48, the lowest X of that chunk.
                if (bounds == null
                        || bounds.overlapsColumn(cx * 16, cz * 16)) {
                    all.add(new ChunkPos(world, cx, cz));
                }
            }
        }
        sortByDistance(all, origin);
        return all;
    }

    /**
     * Sorts in place by squared chunk distance. With no origin, or an origin without a world, the
     * enumeration order is kept.
     */
    private static void sortByDistance(@NotNull List<ChunkPos> chunks,
                                       @Nullable Location origin) {
        if (origin == null || origin.getWorld() == null) {
            return;
        }
        World originWorld = origin.getWorld();
        // The shift floors toward negative infinity: block X -1 gives chunk -1, whereas -1 / 16
        // would give 0.
        int originChunkX = origin.getBlockX() >> 4;
        int originChunkZ = origin.getBlockZ() >> 4;
        // List.sort is stable, so chunks in other worlds, which all share one key, keep their
        // relative order behind those of the origin's world.
        chunks.sort(Comparator.comparingLong(pos ->
                chunkDistanceKey(pos, originWorld, originChunkX, originChunkZ)));
    }

    /**
     * Phase-2 counterpart for one world's on-disk coordinates. If the origin is in another world
     * every key is equal, and the stable sort leaves the list unchanged.
     */
    private static void sortCoordsByDistance(@NotNull List<RegionFileScanner.ChunkCoord> coords,
                                             @NotNull World world,
                                             @Nullable Location origin) {
        if (origin == null || origin.getWorld() == null) {
            return;
        }
        boolean sameWorld = origin.getWorld().equals(world);
        int originChunkX = origin.getBlockX() >> 4;
        int originChunkZ = origin.getBlockZ() >> 4;
        coords.sort(Comparator.comparingLong(c -> {
            if (!sameWorld) {
                return Long.MAX_VALUE / 2L;
            }
            long dx = c.x() - originChunkX;
            long dz = c.z() - originChunkZ;
            return dx * dx + dz * dz;
        }));
    }

    /**
     * Squared distance computed in longs, so large chunk coordinates cannot overflow an int; dx 3
     * and dz 4 give 25. Chunks in another world get Long.MAX_VALUE / 2, which sorts them after
     * every same-world chunk.
     */
    private static long chunkDistanceKey(ChunkPos pos, World originWorld,
                                         int originChunkX, int originChunkZ) {
        if (!pos.world().equals(originWorld)) {
            return Long.MAX_VALUE / 2L;
        }
        long dx = pos.chunkX() - originChunkX;
        long dz = pos.chunkZ() - originChunkZ;
        return dx * dx + dz * dz;
    }

    /**
     * Reports each container block entity in one chunk through tryAdd and stops at the first
     * refusal. Block entities are split first so that the chunk's full spawner list is known
     * before any container's natural flag is decided.
     */
    private static void scanChunkContainers(@NotNull Chunk chunk,
                                                  @NotNull World world,
                                                  @Nullable Material filterMaterial,
                                                  @NotNull Predicate<ContainerHit> tryAdd) {
        Collection<GeneratedStructure> structures = NaturalGeneration.structuresIn(chunk);
        List<NaturalGeneration.SpawnerPos> spawners = new ArrayList<>();
        List<BlockState> containerStates = new ArrayList<>();
        for (BlockState state : chunk.getTileEntities()) {
            if (state.getType() == Material.SPAWNER) {
                spawners.add(new NaturalGeneration.SpawnerPos(
                        state.getX(), state.getY(), state.getZ()));
            } else if (state instanceof Container) {
                containerStates.add(state);
            }
        }
        for (BlockState state : containerStates) {
            Container container = (Container) state;
            if (state instanceof Chest chestState
                    && isNonCanonicalDoubleChestHalf(chestState)) {
                continue;
            }
            Inventory inv = container.getInventory();
            ItemStack[] contents = inv.getContents();
            // Empty slots are skipped. For example, slots holding 64 stone, nothing, 32 stone and
            // 1 dirt give filled 3, total 97, and counts of stone 96 and dirt 1.
            int filled = 0;
            int total = 0;
            Map<Material, Integer> counts = new EnumMap<>(Material.class);
            for (ItemStack stack : contents) {
                if (stack == null || stack.getType() == Material.AIR) {
                    continue;
                }
                filled++;
                total += stack.getAmount();
                counts.merge(stack.getType(), stack.getAmount(), Integer::sum);
            }
            // With a filter, matching is the summed amount of that material, and containers
            // holding none are skipped. Without a filter, matching stays 0 and every container is
            // reported.
            int matching = filterMaterial != null
                    ? counts.getOrDefault(filterMaterial, 0)
                    : 0;
            if (filterMaterial != null && matching == 0) {
                continue;
            }
            // A container counts as natural if it lies inside a generated structure, still holds
            // an unresolved loot table, or is near a spawner found in this same chunk.
            boolean natural = NaturalGeneration.isWithin(structures,
                    state.getX(), state.getY(), state.getZ())
                    || NaturalGeneration.hasUnresolvedLootTable(container)
                    || NaturalGeneration.isNearSpawner(spawners,
                    state.getX(), state.getY(), state.getZ());
            boolean added = tryAdd.test(new ContainerHit(
                    world,
                    state.getX(), state.getY(), state.getZ(),
                    state.getType(),
                    filled, contents.length, total,
                    matching,
                    natural,
                    counts));
            // A refusal from tryAdd ends the whole chunk, so later containers in it are never
            // visited.
            if (!added) {
                return;
            }
        }
    }

    // A double chest is reported once: only the half with the lower X, then Z, then Y counts.
    private static boolean isNonCanonicalDoubleChestHalf(@NotNull Chest chestState) {
        // Example: with halves at X 10 and X 11, the X 10 half returns false and is reported,
        // while the X 11 half returns true and is skipped. A missing partner location makes this
        // chest count as its own canonical half.
        Inventory inv = chestState.getInventory();
        if (inv instanceof DoubleChestInventory doubleChestInventory) {
            Location self = chestState.getLocation();
            Location left = doubleChestInventory.getLeftSide().getLocation();
            Location right = doubleChestInventory.getRightSide().getLocation();
            Location other = self.equals(left) ? right : left;
            if (other == null) {
                return false;
            }
            if (self.getBlockX() != other.getBlockX()) {
                return self.getBlockX() > other.getBlockX();
            }
            if (self.getBlockZ() != other.getBlockZ()) {
                return self.getBlockZ() > other.getBlockZ();
            }
            return self.getBlockY() > other.getBlockY();
        }
        return false;
    }

    /**
     * Walks every block from minY up to maxY (exclusive) and reports those of exactly the target
     * type. Snapshot x and z run 0–15 within the chunk while y is the world height, and baseX and
     * baseZ turn x and z into world coordinates. This runs off the region thread, so it touches
     * only the snapshot and the structures computed beforehand.
     */
    private static void scanChunkBlocks(@NotNull ChunkSnapshot snapshot,
                                              @NotNull World world,
                                              int baseX, int baseZ,
                                              int minY, int maxY,
                                              @NotNull Material target,
                                              @Nullable ScanBounds bounds,
                                              @NotNull Collection<GeneratedStructure> structures,
                                              @NotNull Predicate<BlockHit> tryAdd) {
        for (int y = minY; y < maxY; y++) {
            // Checking Y first skips a whole 16×16 layer that lies outside the bounds before any
            // per-column test.
            if (bounds != null && !bounds.containsY(y)) {
                continue;
            }
            for (int x = 0; x < 16; x++) {
                int worldX = baseX + x;
                for (int z = 0; z < 16; z++) {
                    int worldZ = baseZ + z;
                    if (bounds != null && !bounds.contains(worldX, y, worldZ)) {
                        continue;
                    }
                    if (snapshot.getBlockType(x, y, z) != target) {
                        continue;
                    }
                    boolean natural = NaturalGeneration.isWithin(structures, worldX, y, worldZ);
                    // A refused hit stops the rest of the chunk, not just the current layer.
                    if (!tryAdd.test(new BlockHit(world, worldX, y, worldZ, target, natural))) {
                        return;
                    }
                }
            }
        }
    }

    /**
     * Container search entry point: phase 1 over loaded chunks, then phase 2 with the task below.
     * A null filterMaterial reports every container.
     */
    public static void deepScanContainers(@NotNull Plugin plugin,
                                                @NotNull List<World> worlds,
                                                @Nullable ScanBounds bounds,
                                                @Nullable Location origin,
                                                @Nullable Material filterMaterial,
                                                @NotNull FindConfig config,
                                                @NotNull ScanSession<ContainerHit> session) {
        PerChunkDeepTask<ContainerHit> task = (taskPlugin, chunk, world, cx, cz, sess, onDone) -> {
            // The chunk can be null, or unloaded by the time the region task runs. onDone still
            // runs, so the chunk is counted and the batch advances.
            if (chunk == null || !chunk.isLoaded()) {
                onDone.run();
                return;
            }
            scanChunkContainers(chunk, world, filterMaterial, sess::tryAddHit);
            onDone.run();
        };
        runPhase1Containers(plugin, worlds, bounds, origin, filterMaterial, session,
                () -> runPhase2(plugin, worlds, bounds, origin, config, session, task));
    }

    /**
     * Block search entry point, with the same phase order as the container search.
     */
    public static void deepScanBlocks(@NotNull Plugin plugin,
                                            @NotNull List<World> worlds,
                                            @Nullable ScanBounds bounds,
                                            @Nullable Location origin,
                                            @NotNull Material targetMaterial,
                                            @NotNull FindConfig config,
                                            @NotNull ScanSession<BlockHit> session) {
        PerChunkDeepTask<BlockHit> task = (taskPlugin, chunk, world, cx, cz, sess, onDone) -> {
            if (chunk == null || !chunk.isLoaded()) {
                onDone.run();
                return;
            }
            int minY = world.getMinHeight();
            int maxY = world.getMaxHeight();
            int baseX = cx << 4;
            int baseZ = cz << 4;
            // The snapshot and the structure lookup are made on the region thread, where chunk
            // access is allowed; only the copy crosses to the async scan.
            ChunkSnapshot snapshot = chunk.getChunkSnapshot(false, false, false);
            Collection<GeneratedStructure> structures = NaturalGeneration.structuresIn(chunk);
            // whenComplete fires on success or on exception. onDone is sent back to this chunk's
            // region because it removes the ticket and may unload the chunk.
            CompletableFuture.runAsync(() ->
                    scanChunkBlocks(snapshot, world, baseX, baseZ, minY, maxY, targetMaterial,
                            bounds, structures, sess::tryAddHit))
                    .whenComplete((v, ex) -> Bukkit.getRegionScheduler()
                            .execute(taskPlugin, world, cx, cz, onDone));
        };
        runPhase1Blocks(plugin, worlds, bounds, origin, targetMaterial, session,
                () -> runPhase2(plugin, worlds, bounds, origin, config, session, task));
    }

    /**
     * Phase 1 for containers: one region task per loaded chunk, each scanning block entities in
     * place on that region's thread.
     */
    private static void runPhase1Containers(@NotNull Plugin plugin,
                                                 @NotNull List<World> worlds,
                                                 @Nullable ScanBounds bounds,
                                                 @Nullable Location origin,
                                                 @Nullable Material filterMaterial,
                                                 @NotNull ScanSession<ContainerHit> session,
                                                 @NotNull Runnable afterPhase1) {
        List<ChunkPos> chunks = collectLoadedChunks(worlds, bounds, origin);
        // With no loaded chunks, phase 1 completes at once and phase 2 starts on the calling
        // thread.
        if (chunks.isEmpty()) {
            session.completePhase1();
            afterPhase1.run();
            return;
        }
        // Tasks for different regions run on different threads, so the countdown is atomic;
        // whichever finishes last calls completePhase1 and starts phase 2, exactly once.
        AtomicInteger remaining = new AtomicInteger(chunks.size());
        for (ChunkPos pos : chunks) {
            Bukkit.getRegionScheduler().execute(plugin, pos.world(),
                    pos.chunkX(), pos.chunkZ(), () -> {
                try {
                    Chunk chunk = pos.world().getChunkAt(pos.chunkX(), pos.chunkZ());
                    scanChunkContainers(chunk, pos.world(), filterMaterial, session::tryAddHit);
                } finally {
                    session.addChunksScanned(1);
                    if (remaining.decrementAndGet() == 0) {
                        session.completePhase1();
                        afterPhase1.run();
                    }
                }
            });
        }
    }

    /**
     * Phase 1 for blocks: each region task takes a snapshot, and the scan itself runs
     * asynchronously.
     */
    private static void runPhase1Blocks(@NotNull Plugin plugin,
                                              @NotNull List<World> worlds,
                                              @Nullable ScanBounds bounds,
                                              @Nullable Location origin,
                                              @NotNull Material targetMaterial,
                                              @NotNull ScanSession<BlockHit> session,
                                              @NotNull Runnable afterPhase1) {
        List<ChunkPos> chunks = collectLoadedChunks(worlds, bounds, origin);
        if (chunks.isEmpty()) {
            session.completePhase1();
            afterPhase1.run();
            return;
        }
        AtomicInteger remaining = new AtomicInteger(chunks.size());
        for (ChunkPos pos : chunks) {
            Bukkit.getRegionScheduler().execute(plugin, pos.world(),
                    pos.chunkX(), pos.chunkZ(), () -> {
                World world = pos.world();
                Chunk chunk = world.getChunkAt(pos.chunkX(), pos.chunkZ());
                int minY = world.getMinHeight();
                int maxY = world.getMaxHeight();
                int baseX = pos.chunkX() << 4;
                int baseZ = pos.chunkZ() << 4;
                ChunkSnapshot snapshot = chunk.getChunkSnapshot(false, false, false);
                Collection<GeneratedStructure> structures = NaturalGeneration.structuresIn(chunk);
                CompletableFuture.runAsync(() ->
                        scanChunkBlocks(snapshot, world, baseX, baseZ, minY, maxY, targetMaterial,
                                bounds, structures, session::tryAddHit))
                        .whenComplete((v, ex) -> {
                            // This runs on whichever thread finished the async scan, so the last
                            // chunk's completion starts phase 2 from there rather than from a
                            // region thread.
                            session.addChunksScanned(1);
                            if (remaining.decrementAndGet() == 0) {
                                session.completePhase1();
                                afterPhase1.run();
                            }
                        });
            });
        }
    }

    /**
     * Phase 2, generic over the hit type. Each world enumerates its on-disk chunks asynchronously
     * and runs its own batch chain. worldsPending counts the worlds until the last one, finished
     * or failed, calls markDone.
     */
    private static <T> void runPhase2(@NotNull Plugin plugin,
                                            @NotNull List<World> worlds,
                                            @Nullable ScanBounds bounds,
                                            @Nullable Location origin,
                                            @NotNull FindConfig config,
                                            @NotNull ScanSession<T> session,
                                            @NotNull PerChunkDeepTask<T> task) {
        // If the scan was cancelled during phase 1, the session is marked done without reading any
        // region files.
        if (session.isCancelled()) {
            session.markDone();
            return;
        }
        AtomicInteger worldsPending = new AtomicInteger(worlds.size());
        for (World world : worlds) {
            RegionFileScanner.enumerateGeneratedChunks(world)
                    .thenAccept(allCoords -> {
                        List<RegionFileScanner.ChunkCoord> candidates = new ArrayList<>();
                        for (RegionFileScanner.ChunkCoord coord : allCoords) {
                            if (bounds != null
                                    && !bounds.overlapsColumn(coord.x() * 16, coord.z() * 16)) {
                                continue;
                            }
                            // Loaded chunks were already covered by phase 1.
                            if (world.isChunkLoaded(coord.x(), coord.z())) {
                                continue;
                            }
                            candidates.add(coord);
                        }
                        sortCoordsByDistance(candidates, world, origin);
                        // The total grows as each world's list arrives, so the progress total
                        // rises while the scan is already running.
                        session.addToChunksTotal(candidates.size());
                        Runnable onWorldDone = () -> {
                            if (worldsPending.decrementAndGet() == 0) {
                                session.markDone();
                            }
                        };
                        scheduleBatch(plugin, world, candidates, 0,
                                config.chunkBatchSize(), config.chunkBatchDelayTicks(),
                                session, task, onWorldDone);
                    })
                    .exceptionally(ex -> {
                        plugin.getLogger().log(Level.WARNING,
                                "Failed to enumerate on-disk chunks for world "
                                        + world.getName(), ex);
                        if (worldsPending.decrementAndGet() == 0) {
                            session.markDone();
                        }
                        return null;
                    });
        }
    }

    /**
     * Entry point for each batch. It ends the world's chain on cancellation, on a reached hit
     * ceiling, or at the end of the list, so an empty candidate list finishes at once. Otherwise
     * it hands the next batch to session.continueIfNeeded, which decides when runBatch is invoked.
     */
    private static <T> void scheduleBatch(@NotNull Plugin plugin,
                                                @NotNull World world,
                                                @NotNull List<RegionFileScanner.ChunkCoord> candidates,
                                                int index,
                                                int batchSize,
                                                long delayTicks,
                                                @NotNull ScanSession<T> session,
                                                @NotNull PerChunkDeepTask<T> task,
                                                @NotNull Runnable onWorldDone) {
        if (session.isCancelled()
                || session.hitCeilingReached()
                || index >= candidates.size()) {
            onWorldDone.run();
            return;
        }
        session.continueIfNeeded(() -> runBatch(plugin, world, candidates, index,
                batchSize, delayTicks, session, task, onWorldDone));
    }

    private static <T> void runBatch(@NotNull Plugin plugin,
                                           @NotNull World world,
                                           @NotNull List<RegionFileScanner.ChunkCoord> candidates,
                                           int index,
                                           int batchSize,
                                           long delayTicks,
                                           @NotNull ScanSession<T> session,
                                           @NotNull PerChunkDeepTask<T> task,
                                           @NotNull Runnable onWorldDone) {
        // The same stop checks are repeated because runBatch is reached through continueIfNeeded's
        // callback rather than directly.
        if (session.isCancelled()
                || session.hitCeilingReached()
                || index >= candidates.size()) {
            onWorldDone.run();
            return;
        }
        // Example: with 10 candidates, index 8 and batch size 4, end is 10 and this batch holds
        // two chunks.
        int end = Math.min(candidates.size(), index + batchSize);
        AtomicInteger remaining = new AtomicInteger(end - index);
        // The last chunk of the batch to finish schedules the next batch, starting from end, after
        // delayTicks on the global region scheduler, which spaces out the chunk loads.
        Runnable afterBatch = () -> {
            if (remaining.decrementAndGet() == 0) {
                Bukkit.getGlobalRegionScheduler().runDelayed(plugin, scheduledTask ->
                                scheduleBatch(plugin, world, candidates, end,
                                        batchSize, delayTicks, session, task, onWorldDone),
                        delayTicks);
            }
        };
        for (int i = index; i < end; i++) {
            RegionFileScanner.ChunkCoord coord = candidates.get(i);
            int cx = coord.x();
            int cz = coord.z();
            // Recorded before the ticket is added, so a chunk that something else already had
            // loaded is not unloaded afterwards.
            boolean wasLoaded = world.isChunkLoaded(cx, cz);
            // The ticket keeps the chunk loaded between the async load and the end of the task.
            world.addPluginChunkTicket(cx, cz, plugin);
            // Passing false asks the server not to generate terrain; a chunk that cannot be loaded
            // without generation may come back null, which both tasks handle.
            world.getChunkAtAsync(cx, cz, false)
                    .thenAccept(chunk -> Bukkit.getRegionScheduler()
                            .execute(plugin, world, cx, cz, () ->
                                    task.run(plugin, chunk, world, cx, cz, session, () -> {
                                        world.removePluginChunkTicket(cx, cz, plugin);
                                        if (!wasLoaded) {
                                            // Unloaded without saving, since the scan only read
                                            // from it.
                                            world.unloadChunk(cx, cz, false);
                                        }
                                        session.addChunksScanned(1);
                                        afterBatch.run();
                                    })))
                    .exceptionally(ex -> {
                        world.removePluginChunkTicket(cx, cz, plugin);
                        session.addChunksScanned(1);
                        afterBatch.run();
                        return null;
                    });
        }
    }
}
