/*
 * Checks views of offline players, read from and saved to their playerdata files: the player
 * cannot join while a view is open, edits and shulker changes are saved with a backup of the old
 * file, the ender chest is saved when the admin quits, NBT round-trips every tag type unchanged,
 * and items the server cannot read show as barriers yet are saved back as they were.
 */
package dev.xeaf.stolenitemadmin;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import dev.xeaf.stolenitemadmin.nbt.NbtReader;
import dev.xeaf.stolenitemadmin.nbt.NbtWriter;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

class OfflineViewTest extends StandInTest {

    Path datOf(String name) {
        // The file name is the name-based UUID of "OfflinePlayer:" plus the player's name.
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes());
        return folder.toPath().resolve("world/playerdata/" + id + ".dat");
    }

    @Test
    void offlineInventoryIsLockedEditedAndSaved() throws Exception {
        Player bob = server.join("Bob", false);
        bob.getInventory().setItem(0, new ItemStack(Material.DIAMOND, 5));
        bob.getInventory().setItem(1, shulkerWith(new ItemStack(Material.EMERALD, 3)));
        // Slots 39 and 40 hold the helmet and the shield, so the view must show all 41 slots, not
        // only the 36 of the main inventory.
        bob.getInventory().setItem(39, new ItemStack(Material.DIAMOND_HELMET));
        bob.getInventory().setItem(40, new ItemStack(Material.SHIELD));
        server.quit(bob);
        // The file as Bob's quit left it, to compare with the backup made on saving.
        byte[] before = Files.readAllBytes(datOf("Bob"));

        run(admin, "invsee Bob");
        assertEquals("Bob's inventory (offline)", title(admin));
        assertEquals(Material.DIAMOND_HELMET, admin.getOpenInventory().getTopInventory().getItem(39).getType());
        assertEquals(Material.SHIELD, admin.getOpenInventory().getTopInventory().getItem(40).getType());
        // While the view is open Bob is refused, so his file cannot change under it.
        assertNull(server.join("Bob", false));

        click(admin, 0, false);
        click(admin, 8, false);
        click(admin, 1, false);
        assertEquals("Bob's shulkerbox", title(admin));
        // Right-clicking the three emeralds picks up two and leaves one; the next click drops the
        // two into the admin's raw slot 27.
        click(admin, 0, true);
        click(admin, 27, false);
        close(admin);
        // The second close ends the view, which saves the file and lets Bob join again.
        close(admin);

        assertArrayEquals(before, Files.readAllBytes(datOf("Bob").resolveSibling(datOf("Bob").getFileName() + ".bak")));
        bob = server.join("Bob", false);
        assertEquals(5, bob.getInventory().getItem(8).getAmount());
        assertEquals(1, shulkerContents(bob.getInventory().getItem(1)).get(0).getAmount());
    }

    @Test
    void offlineEnderChestIsSavedWhenTheAdminQuits() {
        Player bob = server.join("Bob", false);
        bob.getEnderChest().setItem(0, new ItemStack(Material.DIAMOND, 5));
        server.quit(bob);

        run(admin, "endersee Bob");
        assertEquals("Bob's enderchest (offline)", title(admin));
        click(admin, 0, false);
        click(admin, 8, false);
        // Quitting with the view still open must save it and release Bob.
        server.quit(admin);

        bob = server.join("Bob", false);
        assertNotNull(bob);
        assertEquals(5, bob.getEnderChest().getItem(8).getAmount());
    }

    @Test
    void everyTagTypeWritesBackUnchanged() throws Exception {
        Map<String, Object> root = new LinkedHashMap<>();
        root.put("byte", (byte) -106);
        root.put("short", (short) 300);
        root.put("int", 4189);
        root.put("long", 1L << 40);
        root.put("float", 1.5f);
        root.put("double", -2.25);
        root.put("bytes", new byte[] {1, 2});
        root.put("string", "Bob's");
        // A list of lists, one of them empty, and a nested compound check tag types inside lists
        // and compounds too.
        root.put("list", List.of(List.of(1, 2), List.of()));
        root.put("compound", Map.of("inner", "x"));
        root.put("ints", new int[] {7, 8});
        root.put("longs", new long[] {9L});
        byte[] written = NbtWriter.writeRawCompound(root);

        // Writing what was read must give the same bytes, so every value keeps its tag type.
        assertArrayEquals(written, NbtWriter.writeRawCompound(NbtReader.readCompound(written)));
        // The long must come back as a Long, not a smaller number type.
        assertEquals(Long.class, NbtReader.readCompound(written).get("long").getClass());
    }

    @Test
    void unreadableItemShowsAsBarrierAndIsWrittenBackUntouched() throws Exception {
        // An item id the server does not know; the view must neither drop nor rewrite it.
        Map<String, Object> unknown = new LinkedHashMap<>(Map.of("Slot", (byte) 0, "id", "minecraft:mystery", "count", 1));
        Map<String, Object> root = new LinkedHashMap<>(Map.of("DataVersion", 4189, "Inventory", List.of(unknown,
                Map.of("Slot", (byte) 1, "id", "minecraft:diamond", "count", 2))));
        Files.createDirectories(datOf("Carl").getParent());
        NbtWriter.writeCompressedCompound(datOf("Carl"), root);

        run(admin, "invsee Carl");
        ItemStack shown = admin.getOpenInventory().getTopInventory().getItem(0);
        assertEquals(Material.BARRIER, shown.getType());
        assertEquals("Unreadable item", PlainTextComponentSerializer.plainText().serialize(shown.getItemMeta().displayName()));
        click(admin, 1, false);
        // Moves the diamonds from slot 1 to slot 2.
        click(admin, 2, false);
        close(admin);

        List<?> saved = (List<?>) NbtReader.readCompressedCompound(datOf("Carl")).get("Inventory");
        // The unknown item comes back as the same compound, and the moved diamonds keep a byte
        // Slot tag, now 2.
        assertEquals(unknown, saved.get(0));
        assertEquals(Map.of("Slot", (byte) 2, "id", "minecraft:diamond", "count", 2), saved.get(1));
    }
}
