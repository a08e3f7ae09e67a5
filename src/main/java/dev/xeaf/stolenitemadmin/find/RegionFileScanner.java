package dev.xeaf.stolenitemadmin.find;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.bukkit.World;

/**
 * Lists the chunks that a world has saved, read off its region files' headers: the first 4 KiB of
 * {@code r.X.Z.mca} hold 1024 location entries, and a non-zero one marks a saved chunk.
 */
public final class RegionFileScanner {

    /** Where Bukkit keeps region files: the overworld's, then a nether's and an end's. */
    private static final String[] REGION_FOLDERS = {"region", "DIM-1/region", "DIM1/region"};
    private static final int HEADER_ENTRIES = 1024;

    private RegionFileScanner() {
    }

    /** A chunk's coordinates. */
    public record ChunkCoord(int x, int z) {
    }

    /** Reads the world's region headers off the calling thread and lists the saved chunks. */
    public static CompletableFuture<List<ChunkCoord>> enumerateGeneratedChunks(World world) {
        File worldFolder = world.getWorldFolder();
        return CompletableFuture.supplyAsync(() -> {
            List<ChunkCoord> chunks = new ArrayList<>();
            for (String folder : REGION_FOLDERS) {
                File[] files = new File(worldFolder, folder).listFiles((dir, name) -> name.matches("r\\.-?\\d+\\.-?\\d+\\.mca"));
                for (File file : files == null ? new File[0] : files) {
                    if (file.length() >= 4L * HEADER_ENTRIES) {
                        String[] parts = file.getName().split("\\.");
                        readHeader(file, Integer.parseInt(parts[1]), Integer.parseInt(parts[2]), chunks);
                    }
                }
            }
            return chunks;
        });
    }

    private static void readHeader(File file, int regionX, int regionZ, List<ChunkCoord> chunks) {
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            byte[] header = new byte[4 * HEADER_ENTRIES];
            in.readFully(header);
            for (int i = 0; i < HEADER_ENTRIES; i++) {
                if ((header[4 * i] | header[4 * i + 1] | header[4 * i + 2] | header[4 * i + 3]) != 0) {
                    chunks.add(new ChunkCoord(regionX * 32 + i % 32, regionZ * 32 + i / 32));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
