// Stand-in for the Paper server: the host's console. Starts the server with the plug-in in a local
// folder (the first argument, default "server") and reads lines:
//   join NAME [op] | quit NAME | NAME /command ... | NAME click SLOT [right] | NAME close
//   NAME give MATERIAL [COUNT] | place X Y Z MATERIAL [ITEM COUNT]
// After each line it runs the server until idle, then prints what the acting player sees.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.block.BlockState;
import org.bukkit.block.Container;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public final class Console {

    private Console() {
    }

    public static void main(String[] args) throws Exception {
        Server server = Server.start(new File(args.length > 0 ? args[0] : "server"));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            String[] w = line.trim().split("\\s+");
            try {
                Player actor = run(server, line.trim(), w);
                // Idling first lets tasks a command queued for a later tick, such as through
                // BukkitScheduler.runTask, take effect before the view is printed.
                server.runUntilIdle();
                if (actor != null) {
                    show(actor);
                }
            } catch (RuntimeException e) {
                System.out.println("? " + e);
            }
        }
        System.exit(0);
    }

    private static Player run(Server server, String line, String[] w) {
        switch (w[0]) {
            // A blank line splits to one empty word, and a first word of exactly # marks a comment
            // line; neither prints anything.
            case "", "#" -> {
                return null;
            }
            case "join" -> {
                // Only a third word of exactly op joins the player as an operator.
                return server.join(w[1], w.length > 2 && w[2].equals("op"));
            }
            case "quit" -> {
                server.quit(server.getPlayerExact(w[1]));
                return null;
            }
            case "place" -> {
                BlockState state = server.getWorlds().get(0).place(Integer.parseInt(w[1]), Integer.parseInt(w[2]),
                        Integer.parseInt(w[3]), Material.matchMaterial(w[4]));
                if (w.length > 5) {
                    // Giving an item for a block whose state is not a Container throws
                    // ClassCastException, which main reports.
                    Inventory inventory = ((Container) state).getInventory();
                    // The item goes into the first empty slot, and COUNT defaults to 1.
                    inventory.setItem(inventory.firstEmpty(),
                            new ItemStack(Material.matchMaterial(w[5]), w.length > 6 ? Integer.parseInt(w[6]) : 1));
                }
                return null;
            }
            default -> {
                Player player = server.getPlayerExact(w[0]);
                if (w[1].startsWith("/")) {
                    // The command is everything after the first slash in the whole trimmed line,
                    // so its arguments keep their spacing.
                    server.dispatchCommand(player, line.substring(line.indexOf('/') + 1));
                } else if (w[1].equals("click")) {
                    // Only a fourth word of exactly right makes a right click; otherwise it is a
                    // left click.
                    player.click(Integer.parseInt(w[2]), w.length > 3 && w[3].equals("right"));
                } else if (w[1].equals("close")) {
                    player.closeInventory();
                } else if (w[1].equals("give")) {
                    player.getInventory().setItem(player.getInventory().firstEmpty(),
                            new ItemStack(Material.matchMaterial(w[2]), w.length > 3 ? Integer.parseInt(w[3]) : 1));
                } else {
                    throw new IllegalArgumentException("unknown verb " + w[1]);
                }
                return player;
            }
        }
    }

    private static void show(Player player) {
        InventoryView view = player.getOpenInventory();
        if (view == null) {
            return;
        }
        List<String> slots = new ArrayList<>();
        ItemStack[] top = view.getTopInventory().getContents();
        // Empty slots are skipped, and each filled slot prints as index=TYPE xAMOUNT.
        for (int i = 0; i < top.length; i++) {
            if (top[i] != null) {
                slots.add(i + "=" + top[i].getType() + " x" + top[i].getAmount());
            }
        }
        ItemStack cursor = player.getItemOnCursor();
        System.out.println("[" + player.getName() + "] sees \"" + PlainTextComponentSerializer.plainText().serialize(view.title())
                + "\": " + String.join(", ", slots) + (cursor == null ? "" : " | cursor " + cursor.getType() + " x" + cursor.getAmount()));
    }
}
