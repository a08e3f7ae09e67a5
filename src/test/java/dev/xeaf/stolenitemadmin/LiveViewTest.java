/*
 * Checks views of an online player: the usage and permission answers, edits that land in the
 * target's inventory and ender chest, and shulker boxes and bundles opened from those views whose
 * changes are written back into the item.
 */
package dev.xeaf.stolenitemadmin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BundleMeta;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class LiveViewTest extends StandInTest {

    Player bob;

    @BeforeEach
    void joinBob() {
        // Bob joins without op, with five diamonds in slot 0 and a shulker box holding three
        // emeralds in slot 1.
        bob = server.join("Bob", false);
        bob.getInventory().setItem(0, new ItemStack(Material.DIAMOND, 5));
        bob.getInventory().setItem(1, shulkerWith(new ItemStack(Material.EMERALD, 3)));
    }

    @Test
    void commandsAnswerWithUsageOrRefuseWithoutPermission() {
        run(admin, "invsee");
        run(bob, "invsee Admin");
        assertEquals(List.of("/invsee <player>"), admin.messages());
        assertEquals(List.of("I'm sorry, but you do not have permission to perform this command."), bob.messages());
        // The refused player gets no view.
        assertNull(title(bob));
    }

    @Test
    void inventoryEditsAndNestedShulkerReachTheTarget() {
        run(admin, "invsee Bob");
        assertEquals("Bob's inventory", title(admin));
        click(admin, 0, false);
        // Picking up slot 0 and putting it down in slot 8 moves the diamonds in Bob's own
        // inventory, as GUI slot i is his slot i.
        click(admin, 8, false);
        assertEquals(5, bob.getInventory().getItem(8).getAmount());
        assertNull(bob.getInventory().getItem(0));

        // Clicking the shulker box with an empty cursor opens its contents instead of picking it
        // up.
        click(admin, 1, false);
        assertEquals("Bob's shulkerbox", title(admin));
        click(admin, 0, false);
        // Raw slots from 27 up are the admin's own inventory; the right-click puts one of the
        // three emeralds in his slot 5 and the next click returns the other two, so the box ends
        // with 2.
        click(admin, 27 + 5, true);
        click(admin, 0, false);
        // Closing the box's view goes back to the inventory view; closing that one ends the view.
        close(admin);
        assertEquals("Bob's inventory", title(admin));
        assertEquals(2, shulkerContents(bob.getInventory().getItem(1)).get(0).getAmount());
        assertEquals(Material.EMERALD, admin.getInventory().getItem(5).getType());

        close(admin);
        assertNull(title(admin));
    }

    @Test
    void enderChestDragAndNestedBundleReachTheTarget() {
        ItemStack bundle = new ItemStack(Material.BUNDLE);
        BundleMeta meta = (BundleMeta) bundle.getItemMeta();
        meta.setItems(List.of(new ItemStack(Material.EMERALD, 3)));
        bundle.setItemMeta(meta);
        bob.getEnderChest().setItem(0, bundle);
        admin.getInventory().setItem(0, new ItemStack(Material.DIAMOND, 4));

        run(admin, "endersee Bob");
        assertEquals("Bob's enderchest", title(admin));
        click(admin, 27, false);
        // The admin's four diamonds, picked up from raw slot 27, are dragged over slots 5 and 6
        // and split two each.
        admin.drag(5, 6);
        server.runUntilIdle();
        assertEquals(2, bob.getEnderChest().getItem(5).getAmount());
        assertEquals(2, bob.getEnderChest().getItem(6).getAmount());

        click(admin, 0, false);
        assertEquals("Bob's bundle", title(admin));
        click(admin, 0, false);
        close(admin);
        assertEquals("Bob's enderchest", title(admin));
        // Taking the emeralds out leaves the bundle in the ender chest empty.
        assertEquals(List.of(), ((BundleMeta) bob.getEnderChest().getItem(0).getItemMeta()).getItems());
    }

    @Test
    void clickOnShulkerWithCursorItemIsAnEdit() {
        run(admin, "invsee Bob");
        // With diamonds on the cursor, clicking the shulker swaps the two stacks instead of
        // opening the box.
        click(admin, 0, false);
        click(admin, 1, false);
        assertEquals("Bob's inventory", title(admin));
        assertEquals(Material.DIAMOND, bob.getInventory().getItem(1).getType());
        assertEquals(Material.SHULKER_BOX, admin.getItemOnCursor().getType());
    }
}
