package dev.xeaf.stolenitemadmin.util;

import dev.xeaf.stolenitemadmin.view.ContainerKind;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.block.Container;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.BundleMeta;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Shared helpers for reading and writing items inside a {@link ContainerKind}
 * source (a shulker box, bundle, or any other block-container) and for building
 * the viewer GUI.
 */
public final class ContainerUtil {

    private ContainerUtil() {
    }

    /**
     * Detects the container kind of a stack, or {@code null} when it holds no
     * viewable contents.
     *
     * @param item candidate stack, may be {@code null}
     * @return the kind, or {@code null}
     */
    public static ContainerKind detect(ItemStack item) {
        if (item == null || item.getType() == Material.AIR || !item.hasItemMeta()) {
            return null;
        }
        ItemMeta meta = item.getItemMeta();
        if (meta instanceof BlockStateMeta blockStateMeta
                && blockStateMeta.getBlockState() instanceof Container) {
            return ContainerKind.BLOCK_CONTAINER;
        }
        if (meta instanceof BundleMeta) {
            return ContainerKind.BUNDLE;
        }
        return null;
    }

    /**
     * Reads the live contents of a container stack.
     *
     * @param item the container stack
     * @param kind the container kind
     * @return the contained items; never {@code null}
     */
    public static ItemStack[] readContents(ItemStack item, ContainerKind kind) {
        ItemMeta meta = item.getItemMeta();
        if (kind == ContainerKind.BLOCK_CONTAINER && meta instanceof BlockStateMeta blockStateMeta
                && blockStateMeta.getBlockState() instanceof Container container) {
            return container.getInventory().getContents();
        }
        if (kind == ContainerKind.BUNDLE && meta instanceof BundleMeta bundleMeta) {
            List<ItemStack> items = bundleMeta.getItems();
            return items == null ? new ItemStack[0] : items.toArray(new ItemStack[0]);
        }
        return new ItemStack[0];
    }

    /**
     * Writes modified contents back into a container stack and commits the meta.
     *
     * @param item     the container stack being edited
     * @param kind     the container kind
     * @param contents the new contents
     */
    public static void writeContents(ItemStack item, ContainerKind kind, ItemStack[] contents) {
        ItemMeta meta = item.getItemMeta();
        if (kind == ContainerKind.BLOCK_CONTAINER && meta instanceof BlockStateMeta blockStateMeta
                && blockStateMeta.getBlockState() instanceof Container container) {
            Inventory inv = container.getInventory();
            ItemStack[] sized = new ItemStack[inv.getSize()];
            for (int i = 0; i < sized.length && i < contents.length; i++) {
                sized[i] = contents[i];
            }
            inv.setContents(sized);
            blockStateMeta.setBlockState(container);
            item.setItemMeta(blockStateMeta);
        } else if (kind == ContainerKind.BUNDLE && meta instanceof BundleMeta bundleMeta) {
            List<ItemStack> list = new ArrayList<>();
            for (ItemStack stack : contents) {
                if (stack != null && stack.getType() != Material.AIR) {
                    list.add(stack);
                }
            }
            bundleMeta.setItems(list);
            item.setItemMeta(bundleMeta);
        }
    }

    /**
     * Builds a viewer GUI holding the live contents of a container stack.
     *
     * @param item  the container stack
     * @param kind  the container kind
     * @param title the GUI title
     * @return the populated GUI inventory
     */
    public static Inventory buildGui(ItemStack item, ContainerKind kind, Component title) {
        ItemStack[] source = readContents(item, kind);
        int size;
        if (kind == ContainerKind.BLOCK_CONTAINER) {
            size = Math.max(9, roundUpToNine(source.length));
        } else {
            size = bundleGuiSize(source.length);
        }

        Inventory inv = Bukkit.createInventory(null, size, title);
        for (int i = 0; i < source.length && i < size; i++) {
            inv.setItem(i, source[i]);
        }
        return inv;
    }

    private static int roundUpToNine(int n) {
        return ((n + 8) / 9) * 9;
    }

    private static int bundleGuiSize(int itemCount) {
        // Room for the items plus one spare row, clamped to 1..6 rows
        int rows = (int) Math.ceil((itemCount + 9) / 9.0);
        rows = Math.max(1, Math.min(6, rows));
        return rows * 9;
    }
}
