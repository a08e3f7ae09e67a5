package dev.xeaf.stolenitemadmin.nbt;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.World;

/**
 * Locates and loads an offline player's `{uuid}.dat` -- a compressed NBT compound -- on disk.
 *
 * Player data may live in either `players/data/` or `playerdata/`, so this service tries every
 * known subfolder name against every world folder, a handful of levels up the directory tree
 * and beside the world container, instead of relying on one hardcoded path.
 */
public final class OfflineDataService {

    private static final String[] SUBFOLDERS = {"players/data", "playerdata"};
    private static final int MAX_LEVELS_UP = 8;

    private OfflineDataService() {
    }

    public record Loaded(Path file, Map<String, Object> data) {
    }

    public static Optional<Loaded> loadPlayerData(UUID uuid, Logger logger) {
        Path found = locate(uuid, logger);
        if (found == null) {
            return Optional.empty();
        }
        // A file that exists but fails to parse gives the same empty result as no file; only the
        // log tells them apart.
        try {
            return Optional.of(new Loaded(found, NbtReader.readCompressedCompound(found)));
        } catch (Exception e) {
            // Log the full exception, not just its message, so the cause and location are visible.
            logger.log(Level.WARNING, "[StolenItemAdmin] Found but could not parse offline data at " + found, e);
            return Optional.empty();
        }
    }

    /**
     * Writes an edited root compound back to the player's {@code .dat} file. Before anything is
     * overwritten, the file's current bytes are copied to a sibling {@code .bak} backup -- if
     * the write itself fails or is interrupted, the original data is still recoverable by hand
     * (its backup) or still the actual file (untouched, if the backup copy is what failed).
     */
    public static boolean savePlayerData(Path file, Map<String, Object> root, Logger logger) {
        try {
            Path backup = file.resolveSibling(file.getFileName().toString() + ".bak");
            // REPLACE_EXISTING means the .bak only ever holds the state from just before the
            // latest save.
            Files.copy(file, backup, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            logger.log(Level.SEVERE, "[StolenItemAdmin] Refusing to save offline edits to " + file
                    + " - could not create a safety backup first.", e);
            return false;
        }
        try {
            NbtWriter.writeCompressedCompound(file, root);
            return true;
        } catch (IOException e) {
            logger.log(Level.SEVERE, "[StolenItemAdmin] Failed to write offline edits to " + file
                    + " - the original file (and its .bak backup) should be untouched.", e);
            return false;
        }
    }

    private static Path locate(UUID uuid, Logger logger) {
        List<World> worlds = Bukkit.getWorlds();
        if (worlds.isEmpty()) {
            logger.warning("[StolenItemAdmin] No worlds are loaded - cannot look up offline player data.");
            return null;
        }

        // Insertion order sets the search order: each world folder before its parents, worlds in
        // load order. Ancestors shared between worlds are tried only once.
        Set<Path> rootsToTry = new LinkedHashSet<>();
        for (World world : worlds) {
            // Absolute and normalized so getParent() climbs real directories; a relative path like
            // "world" would have no parent at all.
            Path folder = world.getWorldFolder().toPath().toAbsolutePath().normalize();
            int i = 0;
            // Yields up to 8 roots per world, the folder itself plus seven ancestors, and stops
            // early at the filesystem root.
            for (Path current = folder; i < MAX_LEVELS_UP && current != null; current = current.getParent(), i++) {
                rootsToTry.add(current);
            }
        }
        rootsToTry.add(Bukkit.getWorldContainer().toPath().toAbsolutePath().normalize());

        // The first existing file wins. Within one root, "players/data" is checked before
        // "playerdata".
        for (Path root : rootsToTry) {
            for (String subfolder : SUBFOLDERS) {
                Path candidate = root.resolve(subfolder).resolve(uuid + ".dat");
                if (Files.isRegularFile(candidate)) {
                    return candidate;
                }
            }
        }

        logger.info("[StolenItemAdmin] No offline data file found for " + uuid
                + " after checking " + rootsToTry.size() + " candidate folder(s) under "
                + SUBFOLDERS.length + " naming scheme(s) each.");
        return null;
    }
}
