/*
 * Parses /find, picks the worlds to search and, with a radius, a box around the admin, then starts
 * a world scan whose hits go into a ScanSession. The session gets a comparator by squared distance
 * from the admin's block position and a formatter that turns each hit into one yellow report line.
 * onCommand returns as soon as the scan is started, and WorldScanner and the session send every
 * later report.
 */
package dev.xeaf.stolenitemadmin.command;

import dev.xeaf.stolenitemadmin.find.BlockHit;
import dev.xeaf.stolenitemadmin.find.ContainerHit;
import dev.xeaf.stolenitemadmin.find.FindConfig;
import dev.xeaf.stolenitemadmin.find.ScanBounds;
import dev.xeaf.stolenitemadmin.find.ScanSession;
import dev.xeaf.stolenitemadmin.find.WorldScanner;

import java.util.Comparator;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * {@code /find containers [material] [radius]} and {@code /find blocks <material> [radius]}: searches
 * every world, or with a radius the admin's own world within that many blocks of them horizontally,
 * loaded chunks first and then saved ones, and reports the hits nearest the admin first.
 */
public final class FindCommand implements CommandExecutor {

    private final Plugin plugin;
    private final FindConfig config;

    public FindCommand(Plugin plugin, FindConfig config) {
        this.plugin = plugin;
        this.config = config;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The admin's location is the search origin and the sort origin, so the console cannot
        // search.
        if (!(sender instanceof Player admin)) {
            sender.sendMessage(Component.text("Only players can search.", NamedTextColor.RED));
            return true;
        }
        boolean blocks = args.length > 0 && args[0].equalsIgnoreCase("blocks");
        // The first argument must be blocks or containers, in any case; returning false makes
        // Bukkit show the command's usage.
        if (args.length == 0 || !blocks && !args[0].equalsIgnoreCase("containers")) {
            return false;
        }
        int next = 1;
        Material material = null;
        // An argument of digits only is a radius, so the optional material comes before it: "/find
        // containers 50" has no material and radius 50, while "/find containers chest 50" has
        // both.
        if (args.length > next && !args[next].matches("\\d+")) {
            material = Material.matchMaterial(args[next++]);
            if (material == null) {
                admin.sendMessage(Component.text("Unknown material: " + args[next - 1], NamedTextColor.RED));
                return true;
            }
        }
        // Usage is shown for blocks without a material, for more than one argument after the
        // material, or for a radius that is not all digits: "/find containers chest 10 5" has 4
        // arguments against next + 1 = 3.
        if (blocks && material == null || args.length > next + 1 || args.length > next && !args[next].matches("\\d+")) {
            return false;
        }
        // material is not null here, since blocks without one returned above.
        if (blocks && !material.isBlock()) {
            admin.sendMessage(Component.text(material + " is not a block.", NamedTextColor.RED));
            return true;
        }
        Location origin = admin.getLocation();
        List<World> worlds = Bukkit.getWorlds();
        ScanBounds bounds = null;
        if (args.length > next) {
            int radius = Integer.parseInt(args[next]);
            World world = admin.getWorld();
            worlds = List.of(world);
            // Admin at x 100, z -20 with radius 10 gives x 90..110 and z -30..-10, over the
            // world's full height; getMaxHeight is exclusive, hence the - 1.
            bounds = new ScanBounds(origin.getBlockX() - radius, world.getMinHeight(), origin.getBlockZ() - radius,
                    origin.getBlockX() + radius, world.getMaxHeight() - 1, origin.getBlockZ() + radius);
        }
        admin.sendMessage(Component.text("Searching for " + args[0].toLowerCase() + (material == null ? "" : " of " + material)
                + "...", NamedTextColor.GRAY));
        if (blocks) {
            ScanSession<BlockHit> session = new ScanSession<>(plugin, admin, "blocks",
                    Comparator.comparingLong(hit -> distanceSquared(origin, hit.world(), hit.x(), hit.y(), hit.z())),
                    hit -> line(hit.world(), hit.x(), hit.y(), hit.z(), hit.type(), hit.natural() ? "natural" : "placed"));
            WorldScanner.deepScanBlocks(plugin, worlds, bounds, origin, material, config, session);
        } else {
            // material is reassigned above, so the lambda needs this effectively final copy.
            Material filter = material;
            ScanSession<ContainerHit> session = new ScanSession<>(plugin, admin, "containers",
                    Comparator.comparingLong(hit -> distanceSquared(origin, hit.world(), hit.x(), hit.y(), hit.z())),
                    hit -> line(hit.world(), hit.x(), hit.y(), hit.z(), hit.type(),
                            hit.filledSlots() + "/" + hit.size() + " slots, " + hit.totalItems() + " items, "
                                    + (filter == null ? "" : hit.matching() + " " + filter + ", ")
                                    + (hit.natural() ? "natural" : "placed")));
            WorldScanner.deepScanContainers(plugin, worlds, bounds, origin, material, config, session);
        }
        return true;
    }

    // Hits in another world than the admin's sort last.
    private static long distanceSquared(Location origin, World world, int x, int y, int z) {
        if (!world.equals(origin.getWorld())) {
            return Long.MAX_VALUE;
        }
        // Longs keep the squares from overflowing: dx of 50000 gives 2.5 billion, beyond int.
        long dx = x - origin.getBlockX();
        long dy = y - origin.getBlockY();
        long dz = z - origin.getBlockZ();
        return dx * dx + dy * dy + dz * dz;
    }

    private static Component line(World world, int x, int y, int z, Material type, String details) {
        // Example: "world 10 64 -5 CHEST: 3/27 slots, 40 items, placed".
        return Component.text(world.getName() + " " + x + " " + y + " " + z + " " + type + ": " + details, NamedTextColor.YELLOW);
    }
}
