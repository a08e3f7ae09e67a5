/*
 * Turns a player name into either an online Player or that player's saved offline data by trying
 * several ways to find a UUID, stopping at the first UUID whose data OfflineDataService can load.
 * For offline lookups, each name candidate is tried first with a UUID chosen by the server's
 * online mode, then through the server's own offline-player records, then through a Floodgate API
 * reached by reflection, and last through the GeyserMC web lookup. The lookup helpers catch their
 * own errors and return null, so a failed stage falls through to the next one. Network calls and
 * the Floodgate future block the calling thread while they wait.
 */
package dev.xeaf.stolenitemadmin.util;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.xeaf.stolenitemadmin.nbt.OfflineDataService;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class PlayerResolver {

    private PlayerResolver() {
    }

    /**
     * Holds the UUID that loaded successfully, a display name that may differ from the name asked
     * for, and the file and data taken from OfflineDataService's Loaded result.
     */
    public record OfflinePlayerData(UUID uuid, String name, Path file, Map<String, Object> nbtData) {
    }

    /**
     * Returns null for a null or empty name. Otherwise it tries an exact match, then Bukkit's
     * partial name match, then repeats both with the leading "." added or removed.
     */
    public static Player findOnlinePlayer(String name) {
        if (name == null || name.isEmpty()) {
            return null;
        }

        Player p = Bukkit.getPlayerExact(name);
        if (p != null) {
            return p;
        }

        p = Bukkit.getPlayer(name);
        if (p != null) {
            return p;
        }

        // Adds or removes the "." prefix: "Steve" is also tried as ".Steve", and ".Steve" is also
        // tried as "Steve".
        if (!name.startsWith(".")) {
            p = Bukkit.getPlayerExact("." + name);
            if (p != null) {
                return p;
            }
            p = Bukkit.getPlayer("." + name);
            if (p != null) {
                return p;
            }
        } else {
            String stripped = name.substring(1);
            p = Bukkit.getPlayerExact(stripped);
            if (p != null) {
                return p;
            }
            p = Bukkit.getPlayer(stripped);
            if (p != null) {
                return p;
            }
        }

        return null;
    }

    /**
     * Stages run in a fixed order and the first one that loads data wins, so a mode-aware match
     * always beats the cache, Floodgate and Geyser results.
     */
    public static Optional<OfflinePlayerData> resolveOfflinePlayerData(String targetName, Logger logger) {
        if (targetName == null || targetName.isEmpty()) {
            return Optional.empty();
        }

        // Unlike findOnlinePlayer, a "." is only ever added here, never removed. "Alex" gives
        // ["Alex", ".Alex"], while ".Alex" gives just [".Alex"].
        List<String> nameCandidates = new ArrayList<>();
        nameCandidates.add(targetName);
        if (!targetName.startsWith(".")) {
            nameCandidates.add("." + targetName);
        }

        boolean onlineMode = Bukkit.getServer().getOnlineMode();

        // Every candidate goes through the mode-aware lookup before any candidate reaches the
        // offline-player stage.
        for (String cand : nameCandidates) {
            Optional<OfflinePlayerData> byModeAwareUuid = resolveByOnlineMode(cand, onlineMode, logger);
            if (byModeAwareUuid.isPresent()) {
                return byModeAwareUuid;
            }
        }

        for (String cand : nameCandidates) {
            @SuppressWarnings("deprecation")
            OfflinePlayer offline = Bukkit.getOfflinePlayer(cand);
            // Skips names this server has never seen, so no data file can be loaded for a UUID the
            // server only made up.
            if (offline.getUniqueId() == null || !offline.hasPlayedBefore()) {
                continue;
            }

            Optional<OfflineDataService.Loaded> data = OfflineDataService.loadPlayerData(offline.getUniqueId(), logger);
            if (data.isPresent()) {
                // Uses the name the server has stored for the player, falling back to the
                // candidate string.
                String resolvedName = offline.getName() != null ? offline.getName() : cand;
                return Optional.of(new OfflinePlayerData(offline.getUniqueId(), resolvedName, data.get().file(), data.get().data()));
            }
        }

        // Fallback: ask a locally installed Floodgate for the Bedrock player's UUID
        UUID floodgateUuid = tryFloodgateLocalApi(targetName);
        // Floodgate is asked only with targetName, and the name shown is always "."-prefixed,
        // whether or not the request had one.
        if (floodgateUuid != null) {
            Optional<OfflineDataService.Loaded> data = OfflineDataService.loadPlayerData(floodgateUuid, logger);
            if (data.isPresent()) {
                String displayName = targetName.startsWith(".") ? targetName : "." + targetName;
                return Optional.of(new OfflinePlayerData(floodgateUuid, displayName, data.get().file(), data.get().data()));
            }
        }

        // Fallback: look the UUID up through the GeyserMC web API
        for (String cand : nameCandidates) {
            // Each candidate costs up to two 3-second timeouts here, so an unknown name can block
            // for several seconds in this loop alone.
            GeyserLookupResult result = fetchGeyserUuid(cand);
            if (result != null && result.uuid() != null) {
                Optional<OfflineDataService.Loaded> data = OfflineDataService.loadPlayerData(result.uuid(), logger);
                if (data.isPresent()) {
                    String displayName = result.name() != null ? result.name() : cand;
                    return Optional.of(new OfflinePlayerData(result.uuid(), displayName, data.get().file(), data.get().data()));
                }
            }
        }

        // Reached only after every stage has failed; the caller then gets an empty Optional.
        logger.info("[StolenItemAdmin] Could not find saved offline player data file (.dat) for: " + targetName);
        return Optional.empty();
    }

    /**
     * Tries the player's entity scheduler first. If that call throws, for example because the
     * method does not exist on this server, the task goes to the global Bukkit scheduler, which
     * runs it on the main thread on the next tick.
     */
    public static void runOnPlayerThread(Plugin plugin, Player player, Runnable runnable) {
        try {
            player.getScheduler().run(plugin, task -> runnable.run(), null);
        } catch (Throwable fallback) {
            Bukkit.getScheduler().runTask(plugin, runnable);
        }
    }

    /**
     * In online mode the UUID comes from Mojang over the network. In offline mode it is computed
     * locally with no network call. Either way, empty is returned unless a data file loads for
     * that UUID.
     */
    private static Optional<OfflinePlayerData> resolveByOnlineMode(String name, boolean onlineMode, Logger logger) {
        if (onlineMode) {
            MojangLookupResult mojang = fetchMojangUuid(name);
            if (mojang == null || mojang.uuid() == null) {
                return Optional.empty();
            }

            Optional<OfflineDataService.Loaded> data = OfflineDataService.loadPlayerData(mojang.uuid(), logger);
            if (data.isEmpty()) {
                return Optional.empty();
            }

            String resolvedName = mojang.name() != null ? mojang.name() : name;
            return Optional.of(new OfflinePlayerData(mojang.uuid(), resolvedName, data.get().file(), data.get().data()));
        }

        UUID offlineUuid = offlineUuidFor(name);
        Optional<OfflineDataService.Loaded> data = OfflineDataService.loadPlayerData(offlineUuid, logger);
        if (data.isEmpty()) {
            return Optional.empty();
        }

        return Optional.of(new OfflinePlayerData(offlineUuid, name, data.get().file(), data.get().data()));
    }

    /**
     * Builds the name-based (MD5) UUID from "OfflinePlayer:" plus the name. The name is used
     * exactly as given, so "steve" and "Steve" give different UUIDs.
     */
    private static UUID offlineUuidFor(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A null result from the first endpoint, for any reason, sends the same name to the second
     * endpoint.
     */
    private static MojangLookupResult fetchMojangUuid(String name) {
        // Try modern Mojang API first
        MojangLookupResult result = fetchMojangUuid(name, "https://api.minecraftservices.com/minecraft/profile/lookup/name/");
        if (result != null) {
            return result;
        }
        // Fallback to old Mojang API
        return fetchMojangUuid(name, "https://api.mojang.com/users/profiles/minecraft/");
    }

    /**
     * Returns null for any status other than 200, a missing or null "id", an id that cannot be
     * parsed, or any thrown error. The 3000 ms limits apply to connecting and to reading
     * separately.
     */
    private static MojangLookupResult fetchMojangUuid(String name, String baseUrl) {
        try {
            String encoded = URLEncoder.encode(name, StandardCharsets.UTF_8);
            URL url = URI.create(baseUrl + encoded).toURL();

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(3000);
            conn.setReadTimeout(3000);
            conn.setRequestProperty("User-Agent", "StolenItemAdmin-Plugin");

            if (conn.getResponseCode() == 200) {
                try (InputStreamReader reader = new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8)) {
                    JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                    if (json.has("id") && !json.get("id").isJsonNull()) {
                        UUID uuid = parseUuid(json.get("id").getAsString());
                        // Uses the name spelling returned by the service when present, otherwise
                        // the name that was queried.
                        String resName = json.has("name") && !json.get("name").isJsonNull() ? json.get("name").getAsString() : name;
                        if (uuid != null) {
                            return new MojangLookupResult(uuid, resName);
                        }
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    private record MojangLookupResult(UUID uuid, String name) {
    }

    private static UUID tryFloodgateLocalApi(String name) {
        try {
            // Loading the class by name means Floodgate is not needed to run this code. If it is
            // absent, the lookup error is caught and the method returns null.
            Class<?> apiClass = Class.forName("org.geysermc.floodgate.api.FloodgateApi");
            Object apiInstance = apiClass.getMethod("getInstance").invoke(null);
            
            // Look up the name without the leading '.' prefix
            String cleanName = name.startsWith(".") ? name.substring(1) : name;
            
            Object futureObj = apiClass.getMethod("getUuidFor", String.class).invoke(apiInstance, cleanName);
            if (futureObj instanceof CompletableFuture<?> future) {
                // join has no timeout, so this call waits for as long as Floodgate takes to finish
                // the lookup.
                Object result = future.join();
                if (result instanceof UUID uuid) {
                    return uuid;
                }
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Works like the Mojang lookup, but reads the "uuid" field and returns null on the same kinds
     * of failure.
     */
    private static GeyserLookupResult fetchGeyserUuid(String name) {
        try {
            String encoded = URLEncoder.encode(name, StandardCharsets.UTF_8);
            // Empty prefix so the name is resolved as given
            URL url = URI.create("https://api.geysermc.org/v2/utils/uuid/bedrock_or_java/" + encoded + "?prefix=").toURL();

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(3000);
            conn.setReadTimeout(3000);
            conn.setRequestProperty("User-Agent", "StolenItemAdmin-Plugin");

            if (conn.getResponseCode() == 200) {
                try (InputStreamReader reader = new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8)) {
                    JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                    if (json.has("uuid") && !json.get("uuid").isJsonNull()) {
                        UUID uuid = parseUuid(json.get("uuid").getAsString());
                        String resName = json.has("name") && !json.get("name").isJsonNull() ? json.get("name").getAsString() : name;
                        if (uuid != null) {
                            return new GeyserLookupResult(uuid, resName);
                        }
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Accepts the 36-character dashed form or the 32-character form without dashes, after
     * trimming. For example, "0123456789abcdef0123456789abcdef" becomes
     * "01234567-89ab-cdef-0123-456789abcdef". Any other length, or a string UUID.fromString
     * rejects, gives null.
     */
    private static UUID parseUuid(String str) {
        if (str == null) return null;
        str = str.trim();
        try {
            if (str.length() == 36) {
                return UUID.fromString(str);
            } else if (str.length() == 32) {
                // \w also matches letters that are not hex and underscores, so some strings pass
                // the regex and are then rejected by fromString. That exception is caught below.
                String formatted = str.replaceFirst("(\\w{8})(\\w{4})(\\w{4})(\\w{4})(\\w{12})", "$1-$2-$3-$4-$5");
                return UUID.fromString(formatted);
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    private record GeyserLookupResult(UUID uuid, String name) {
    }
}
