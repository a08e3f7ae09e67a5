// Stand-in for the Paper server API: the server itself, plainly: it loads the plug-in from plugin.yml,
// holds one world and the online players, dispatches commands, fires events and runs queued tasks each tick.
package org.bukkit;

import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.kyori.adventure.nbt.BinaryTag;
import net.kyori.adventure.nbt.BinaryTagIO;
import net.kyori.adventure.nbt.CompoundBinaryTag;
import net.kyori.adventure.nbt.ListBinaryTag;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.ItemTags;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class Server {

    private static final Logger LOG = Logger.getLogger("Server");

    private record Task(long due, Consumer<ScheduledTask> body) implements ScheduledTask {
    }

    private final File folder;
    private final World world;
    private final Map<String, Player> players = new ConcurrentHashMap<>();
    private final Map<String, String> knownNames = new ConcurrentHashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Queue<Task> tasks = new ConcurrentLinkedQueue<>();
    private final AtomicLong currentTick = new AtomicLong();
    private final PluginManager pluginManager = new PluginManager();
    private final UnsafeValues unsafe = new UnsafeValues();
    private final BukkitScheduler scheduler = new BukkitScheduler(this);
    private final RegionScheduler regionScheduler = new RegionScheduler(this);
    private final GlobalRegionScheduler globalRegionScheduler = new GlobalRegionScheduler(this);

    private Server(File folder) {
        this.folder = folder;
        this.world = new World(this, "world", new File(folder, "world"));
    }

    /** Host: starts a server in the folder and enables the plug-in that plugin.yml on the class path names. */
    @SuppressWarnings("unchecked")
    public static Server start(File folder) throws ReflectiveOperationException, IOException {
        Server server = new Server(folder);
        Bukkit.setServer(server);
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        Map<String, Object> description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        Map<String, Map<String, Object>> declared = (Map<String, Map<String, Object>>) description.get("commands");
        declared.forEach((name, entry) -> server.commands.put(name, new PluginCommand(
                String.valueOf(entry.getOrDefault("usage", "/" + name)), (String) entry.get("permission"))));
        String name = (String) description.get("name");
        JavaPlugin plugin = (JavaPlugin) Class.forName((String) description.get("main"), true, loader)
                .getDeclaredConstructor().newInstance();
        plugin.init(server, name, new File(folder, "plugins/" + name));
        plugin.onEnable();
        System.out.println("Enabled " + name + " v" + description.get("version"));
        return server;
    }

    /**
     * Only this server's one world is listed, whereas in Bukkit the list holds every loaded world.
     */
    public List<World> getWorlds() {
        return List.of(world);
    }

    public File getWorldContainer() {
        return folder;
    }

    public UnsafeValues getUnsafe() {
        return unsafe;
    }

    /**
     * This is fixed to false here, so players get offline UUIDs; in Bukkit the value follows the
     * server's online-mode setting.
     */
    public boolean getOnlineMode() {
        return false;
    }

    public Player getPlayerExact(String name) {
        return players.get(name.toLowerCase(Locale.ROOT));
    }

    /** The exact name, else the online player whose name starts with it, shortest first. */
    public Player getPlayer(String name) {
        Player exact = getPlayerExact(name);
        String lower = name.toLowerCase(Locale.ROOT);
        return exact != null ? exact : players.values().stream()
                .filter(p -> p.getName().toLowerCase(Locale.ROOT).startsWith(lower))
                .min(Comparator.comparingInt(p -> p.getName().length())).orElse(null);
    }

    public OfflinePlayer getOfflinePlayer(String name) {
        String known = knownNames.get(name.toLowerCase(Locale.ROOT));
        return new OfflinePlayer(offlineUuid(known != null ? known : name), known != null ? known : name, known != null);
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public RegionScheduler getRegionScheduler() {
        return regionScheduler;
    }

    public GlobalRegionScheduler getGlobalRegionScheduler() {
        return globalRegionScheduler;
    }

    public PluginCommand getPluginCommand(String name) {
        return commands.get(name);
    }

    /** Runs a command line (no slash), checking its permission; an executor that returns false answers with the usage. */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.trim().split("\\s+");
        PluginCommand command = commands.get(words[0].toLowerCase(Locale.ROOT));
        if (command == null) {
            sender.sendMessage(Component.text("Unknown command."));
            return false;
        }
        if (command.getPermission() != null && !sender.hasPermission(command.getPermission())) {
            sender.sendMessage(Component.text("I'm sorry, but you do not have permission to perform this command.", NamedTextColor.RED));
            return true;
        }
        if (!command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length))) {
            sender.sendMessage(Component.text(command.getUsage().replace("<command>", words[0])));
        }
        return true;
    }

    /** Host: a player logs in (offline mode), unless a pre-login handler refuses; their saved data is read. */
    public Player join(String name, boolean op) {
        UUID id = offlineUuid(name);
        AsyncPlayerPreLoginEvent login = new AsyncPlayerPreLoginEvent(id);
        pluginManager.callEvent(login);
        if (login.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) {
            System.out.println(name + " was refused: " + PlainTextComponentSerializer.plainText().serialize(login.kickMessage()));
            return null;
        }
        Player player = new Player(this, name, id, op, new Location(world, 0, 64, 0));
        readPlayerData(player);
        players.put(name.toLowerCase(Locale.ROOT), player);
        knownNames.put(name.toLowerCase(Locale.ROOT), name);
        System.out.println(name + " joined");
        return player;
    }

    /** Host: a player leaves: their view closes, the quit event fires, and their data is saved. */
    public void quit(Player player) {
        player.closeInventory(InventoryCloseEvent.Reason.DISCONNECT);
        pluginManager.callEvent(new PlayerQuitEvent(player));
        writePlayerData(player);
        players.remove(player.getName().toLowerCase(Locale.ROOT));
        System.out.println(player.getName() + " left");
    }

    /** Host: queues a task for the tick that comes after the delay (at least the next). */
    public void schedule(Consumer<ScheduledTask> body, long delayTicks) {
        tasks.add(new Task(currentTick.get() + Math.max(1, delayTicks), body));
    }

    /** Host: one tick: runs the tasks that are due, then unloads idle chunks. True when a task ran. */
    public boolean tick() {
        long now = currentTick.incrementAndGet();
        List<Task> due = new ArrayList<>();
        tasks.removeIf(task -> task.due() <= now && due.add(task));
        for (Task task : due) {
            try {
                task.body().accept(task);
            } catch (RuntimeException e) {
                LOG.log(Level.SEVERE, "A task failed", e);
            }
        }
        world.unloadIdleChunks(players.values());
        return !due.isEmpty();
    }

    /** Host: ticks until, for 40 ticks in a row, no task was queued or run and no async work was running. */
    public void runUntilIdle() {
        for (int idle = 0; idle < 40;
             idle = tick() || !tasks.isEmpty() || !ForkJoinPool.commonPool().isQuiescent() ? 0 : idle + 1) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    private static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    private File dataFile(Player player) {
        return new File(world.getWorldFolder(), "playerdata/" + player.getUniqueId() + ".dat");
    }

    private void readPlayerData(Player player) {
        File file = dataFile(player);
        if (!file.exists()) {
            return;
        }
        try {
            CompoundBinaryTag root = BinaryTagIO.unlimitedReader().read(file.toPath(), BinaryTagIO.Compression.GZIP);
            for (BinaryTag entry : root.getList("Inventory")) {
                int slot = ((CompoundBinaryTag) entry).getByte("Slot");
                setSaved(player.getInventory(), slot >= 100 ? slot - 64 : slot == -106 ? 40 : slot, entry);
            }
            for (BinaryTag entry : root.getList("EnderItems")) {
                setSaved(player.getEnderChest(), ((CompoundBinaryTag) entry).getByte("Slot"), entry);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void setSaved(Inventory inventory, int slot, BinaryTag entry) {
        try {
            inventory.setItem(slot, ItemTags.read((CompoundBinaryTag) entry));
        } catch (IllegalArgumentException e) {
            LOG.warning("Dropped a saved item: " + e.getMessage());
        }
    }

    private void writePlayerData(Player player) {
        File file = dataFile(player);
        file.getParentFile().mkdirs();
        // Only the data version and the two item lists are written, unlike a real server, whose
        // player file also keeps position, health and other state.
        CompoundBinaryTag root = CompoundBinaryTag.builder()
                .putInt("DataVersion", UnsafeValues.DATA_VERSION)
                .put("Inventory", savedSlots(player.getInventory(), true))
                .put("EnderItems", savedSlots(player.getEnderChest(), false))
                .build();
        try {
            BinaryTagIO.writer().write(root, file.toPath(), BinaryTagIO.Compression.GZIP);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    // Player slots 36-39 are saved as 100-103 and the offhand (40) as -106.
    private static ListBinaryTag savedSlots(Inventory inventory, boolean playerSlots) {
        List<BinaryTag> entries = new ArrayList<>();
        for (int i = 0; i < inventory.getSize(); i++) {
            ItemStack item = inventory.getItem(i);
            if (item != null) {
                int slot = !playerSlots || i < 36 ? i : i < 40 ? i + 64 : -106;
                entries.add(ItemTags.write(item).putByte("Slot", (byte) slot));
            }
        }
        return ListBinaryTag.from(entries);
    }
}
