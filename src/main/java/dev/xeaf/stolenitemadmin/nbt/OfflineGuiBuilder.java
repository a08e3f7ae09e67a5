package dev.xeaf.stolenitemadmin.nbt;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

/**
 * Builds and parses bare (holder-less) Bukkit {@link Inventory} GUIs from offline NBT item
 * entries, created via {@code Bukkit.createInventory(null, ...)}.
 *
 * Offline-only safety guarantee: an item whose NBT cannot be fully parsed is substituted with a
 * loud placeholder for display only, never overwritten with a best-guess partial parse -- its
 * exact original compound tag is returned separately in {@link BuildResult#unparseableOriginals()}
 * so the save path can re-insert it untouched if the admin never deliberately removes it.
 */
public final class OfflineGuiBuilder {

    private static final NamespacedKey UNPARSEABLE_KEY = new NamespacedKey("recursiveinvsee", "offline_unparseable_slot");

    private OfflineGuiBuilder() {
    }

    public record BuildResult(Inventory inventory, Map<Integer, Map<String, Object>> unparseableOriginals) {
    }

    /**
     * Builds a 45-slot (5-row) snapshot of a player's inventory: the 36 main slots, then the
     * 4 armor slots (GUI slots 36-39) and the offhand (GUI slot 40).
     */
    public static BuildResult buildPlayerInventorySnapshot(List<Map<String, Object>> items, Component title, int dataVersion, Logger logger) {
        final int size = 45;
        Inventory inv = Bukkit.createInventory(null, size, title);
        Map<Integer, Map<String, Object>> unparseable = new HashMap<>();

        for (Map<String, Object> tag : items) {
            int rawSlot = OfflineItemUtil.slotOf(tag);
            int guiSlot = mapPlayerSlot(rawSlot);
            // A later entry claiming an occupied GUI slot is skipped, so the first entry per slot
            // wins. Raw slots with no GUI mapping (-1) are skipped too.
            if (guiSlot < 0 || guiSlot >= size || inv.getItem(guiSlot) != null) {
                continue;
            }
            placeItem(inv, guiSlot, tag, dataVersion, unparseable, logger);
        }

        return new BuildResult(inv, unparseable);
    }

    /**
     * Builds a snapshot for a single container's contents. GUI slot equals the raw container
     * slot; an out-of-range or already-taken slot falls back to the next free sequential slot.
     */
    public static BuildResult buildContainerSnapshot(List<Map<String, Object>> items, int size, Component title, int dataVersion, Logger logger) {
        Inventory inv = Bukkit.createInventory(null, size, title);
        Map<Integer, Map<String, Object>> unparseable = new HashMap<>();
        int nextFree = 0;

        for (Map<String, Object> tag : items) {
            int rawSlot = OfflineItemUtil.slotOf(tag);
            int guiSlot = (rawSlot >= 0 && rawSlot < size && inv.getItem(rawSlot) == null) ? rawSlot : -1;
            if (guiSlot < 0) {
                // nextFree only moves forward, so fallback items fill the lowest free slots in
                // order. Once it reaches size, every remaining fallback item is left out of the
                // GUI.
                while (nextFree < size && inv.getItem(nextFree) != null) {
                    nextFree++;
                }
                guiSlot = nextFree;
            }
            if (guiSlot < 0 || guiSlot >= size) {
                continue;
            }
            placeItem(inv, guiSlot, tag, dataVersion, unparseable, logger);
        }

        return new BuildResult(inv, unparseable);
    }

    private static void placeItem(Inventory inv, int guiSlot, Map<String, Object> tag, int dataVersion, Map<Integer, Map<String, Object>> unparseable, Logger logger) {
        try {
            ItemStack stack = OfflineItemUtil.reconstruct(tag, dataVersion);
            // A null or air reconstruction leaves the slot empty, so in the player snapshot a
            // later entry with the same slot can still take it.
            if (stack != null && stack.getType() != Material.AIR) {
                inv.setItem(guiSlot, stack);
            }
        } catch (IOException e) {
            logger.log(Level.WARNING,
                    "[StolenItemAdmin] Could not fully parse an offline item at slot "
                            + OfflineItemUtil.slotOf(tag) + " - leaving it untouched on save.", e);
            // Keyed by GUI slot, not raw slot, because the save path looks originals up by GUI
            // slot.
            unparseable.put(guiSlot, tag);
            inv.setItem(guiSlot, buildUnparseablePlaceholder(guiSlot, tag));
        }
    }

    private static ItemStack buildUnparseablePlaceholder(int guiSlot, Map<String, Object> originalTag) {
        ItemStack stack = new ItemStack(Material.BARRIER);
        ItemMeta meta = stack.getItemMeta();
        if (meta != null) {
            meta.displayName(Component.text("Unreadable item", NamedTextColor.RED));
            Object id = originalTag.get("id");
            meta.lore(List.of(
                    Component.text("Could not parse this item's data" + (id != null ? " (" + id + ")" : ""), NamedTextColor.GRAY),
                    Component.text("It is left exactly as-is unless you remove it.", NamedTextColor.GRAY)
            ));
            // The marker records the slot the placeholder was built for. On save it must equal the
            // current slot, so a moved placeholder no longer counts as the original.
            meta.getPersistentDataContainer().set(UNPARSEABLE_KEY, PersistentDataType.INTEGER, guiSlot);
            stack.setItemMeta(meta);
        }
        return stack;
    }

    public static int sizeFor(int itemCount) {
        // Reserves one row beyond the items: 10 items gives ceil(19 / 9) = 3 rows = 27 slots, and
        // 0 items gives 9. The result is clamped to 1-6 rows.
        int rows = (int) Math.ceil((itemCount + 9) / 9.0);
        return Math.max(1, Math.min(6, rows)) * 9;
    }

    /**
     * Converts a (possibly edited) snapshot GUI back into a list of item entries, mapping GUI
     * slots back to the raw Minecraft slot numbers used for the player's own inventory
     * (0-35 main, 100-103 armor, 150 offhand -- see {@link #unmapPlayerSlot}).
     */
    public static List<Map<String, Object>> toPlayerInventoryTags(Inventory inv, Map<Integer, Map<String, Object>> unparseableOriginals, int dataVersion, Logger logger) {
        List<Map<String, Object>> out = new ArrayList<>();

        for (int guiSlot = 0; guiSlot < inv.getSize(); guiSlot++) {
            // GUI slots 41-44 have no raw slot, so anything placed there is never saved.
            int rawSlot = unmapPlayerSlot(guiSlot);
            if (rawSlot < 0) {
                continue;
            }
            ItemStack stack = inv.getItem(guiSlot);
            if (stack == null || stack.getType() == Material.AIR) {
                continue;
            }

            Integer markedOriginalGuiSlot = readUnparseableMarker(stack);
            // All three must hold: a marker, still at its original slot, and an original stored
            // for that slot. Otherwise the stack is serialized as an ordinary item.
            if (markedOriginalGuiSlot != null && markedOriginalGuiSlot == guiSlot
                    && unparseableOriginals.containsKey(guiSlot)) {
                // Copied so rewriting Slot does not alter the map held in unparseableOriginals.
                Map<String, Object> original = new LinkedHashMap<>(unparseableOriginals.get(guiSlot));
                // The cast keeps the low 8 bits, so offhand 150 is written as the byte -106.
                original.put("Slot", (byte) rawSlot);
                out.add(original);
                continue;
            }

            try {
                out.add(OfflineItemUtil.toEntryTag(stack, rawSlot, dataVersion));
            } catch (IOException e) {
                logger.log(Level.WARNING, "[StolenItemAdmin] Could not serialize an edited offline item at slot " + guiSlot + " - it will be dropped from the save.", e);
            }
        }

        return out;
    }

    /**
     * Converts a (possibly edited) snapshot GUI back into a flat container slot/item list,
     * where GUI slot and raw slot are identical. Same unparseable-item marker rule as
     * {@link #toPlayerInventoryTags}: a placeholder still sitting at its original GUI slot
     * writes back the original compound; anything moved or newly added serializes fresh.
     */
    public static List<Map<String, Object>> toContainerTags(Inventory inv, Map<Integer, Map<String, Object>> unparseableOriginals, int dataVersion, Logger logger) {
        List<Map<String, Object>> out = new ArrayList<>();

        for (int guiSlot = 0; guiSlot < inv.getSize(); guiSlot++) {
            ItemStack stack = inv.getItem(guiSlot);
            if (stack == null || stack.getType() == Material.AIR) {
                continue;
            }

            Integer markedOriginalGuiSlot = readUnparseableMarker(stack);
            if (markedOriginalGuiSlot != null && markedOriginalGuiSlot == guiSlot
                    && unparseableOriginals.containsKey(guiSlot)) {
                Map<String, Object> original = new LinkedHashMap<>(unparseableOriginals.get(guiSlot));
                original.put("Slot", (byte) guiSlot);
                out.add(original);
                continue;
            }

            try {
                out.add(OfflineItemUtil.toEntryTag(stack, guiSlot, dataVersion));
            } catch (IOException e) {
                logger.log(Level.WARNING, "[StolenItemAdmin] Could not serialize an edited offline item at slot " + guiSlot + " - it will be dropped from the save.", e);
            }
        }

        return out;
    }

    private static Integer readUnparseableMarker(ItemStack stack) {
        if (!stack.hasItemMeta()) {
            return null;
        }
        ItemMeta meta = stack.getItemMeta();
        return meta.getPersistentDataContainer().get(UNPARSEABLE_KEY, PersistentDataType.INTEGER);
    }

    /** Raw player-inventory Slot byte (0-35 main, 100-103 armor, 150 offhand) -> GUI slot. */
    private static int mapPlayerSlot(int rawSlot) {
        if (rawSlot >= 0 && rawSlot <= 35) {
            return rawSlot;
        }
        if (rawSlot >= 100 && rawSlot <= 103) {
            return 36 + (rawSlot - 100); // 36=boots, 37=legs, 38=chest, 39=head
        }
        if (rawSlot == 150) {
            return 40; // offhand
        }
        return -1; // any other slot is not shown in the GUI
    }

    private static int unmapPlayerSlot(int guiSlot) {
        if (guiSlot >= 0 && guiSlot <= 35) {
            return guiSlot;
        }
        if (guiSlot >= 36 && guiSlot <= 39) {
            return 100 + (guiSlot - 36); // 36=boots->100, 37=legs->101, 38=chest->102, 39=head->103
        }
        if (guiSlot == 40) {
            return 150; // offhand
        }
        return -1;
    }
}
