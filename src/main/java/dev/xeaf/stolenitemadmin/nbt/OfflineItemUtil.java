package dev.xeaf.stolenitemadmin.nbt;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.inventory.ItemStack;

/**
 * Per-item reconstruction and serialization: builds a real {@link ItemStack} from one raw item
 * compound tag (tagged with the given DataVersion), and goes the other way -- turns a
 * (possibly edited) {@link ItemStack} back into a raw item-entry compound.
 */
public final class OfflineItemUtil {

    private OfflineItemUtil() {
    }

    public static List<Map<String, Object>> asCompoundList(Object listObj) {
        if (listObj instanceof List<?> list) {
            List<Map<String, Object>> out = new ArrayList<>();
            for (Object o : list) {
                if (o instanceof Map<?, ?> m) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> typed = (Map<String, Object>) m;
                    out.add(typed);
                }
            }
            return out;
        }
        return List.of();
    }

    public static int slotOf(Map<String, Object> itemTag) {
        Object slot = itemTag.get("Slot");
        if (slot == null) {
            slot = itemTag.get("slot");
        }
        return slot instanceof Number n ? (n.intValue() & 0xFF) : -1;
    }

    public static int dataVersionOf(Map<String, Object> rootData) {
        Object version = rootData.get("DataVersion");
        if (version instanceof Number n) {
            return n.intValue();
        }
        return Bukkit.getUnsafe().getDataVersion();
    }

    public static ItemStack reconstruct(Map<String, Object> itemTag, int dataVersion) throws IOException {
        Map<String, Object> copy = new LinkedHashMap<>(itemTag);
        copy.remove("Slot");
        copy.remove("slot");
        copy.put("DataVersion", dataVersion);
        byte[] bytes = NbtWriter.writeRawCompound(copy);

        try {
            return ItemStack.deserializeBytes(bytes);
        } catch (RuntimeException e) {
            throw new IOException("Could not deserialize item", e);
        }
    }

    /**
     * Serializes a GUI {@link ItemStack} back into a raw NBT item-entry compound with the given
     * raw save Slot byte.
     */
    public static Map<String, Object> toEntryTag(ItemStack stack, int rawSlot, int dataVersion) throws IOException {
        byte[] bytes;
        try {
            bytes = stack.serializeAsBytes();
        } catch (RuntimeException e) {
            throw new IOException("Could not serialize item", e);
        }
        Map<String, Object> map = new LinkedHashMap<>(NbtReader.readCompound(bytes));
        map.remove("DataVersion"); // the entry doesn't carry its own DataVersion
        map.put("Slot", (byte) rawSlot);
        return map;
    }
}
