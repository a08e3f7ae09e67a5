// Stand-in for the Paper server API: items as NBT (id, count, components), as Paper serializes them.
package org.bukkit.inventory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.kyori.adventure.nbt.BinaryTag;
import net.kyori.adventure.nbt.BinaryTagIO;
import net.kyori.adventure.nbt.CompoundBinaryTag;
import net.kyori.adventure.nbt.ListBinaryTag;
import net.kyori.adventure.nbt.StringBinaryTag;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Material;
import org.bukkit.UnsafeValues;
import org.bukkit.block.Container;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.BundleMeta;
import org.bukkit.inventory.meta.ItemMeta;

public final class ItemTags {

    private ItemTags() {
    }

    static byte[] toBytes(ItemStack item) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            BinaryTagIO.writer().write(write(item).putInt("DataVersion", UnsafeValues.DATA_VERSION),
                    out, BinaryTagIO.Compression.GZIP);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    static ItemStack fromBytes(byte[] bytes) {
        try {
            // The DataVersion that toBytes writes is never read back, so bytes from an older game
            // version are taken as they are, where Paper first upgrades them through the game's
            // data converters.
            return read(BinaryTagIO.unlimitedReader().read(new ByteArrayInputStream(bytes), BinaryTagIO.Compression.GZIP));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Host: the item's compound. */
    public static CompoundBinaryTag write(ItemStack item) {
        // Only the name, lore, container and bundle contents are written here, while Paper keeps
        // every data component of the stack.
        CompoundBinaryTag.Builder components = CompoundBinaryTag.builder();
        if (item.hasItemMeta()) {
            ItemMeta meta = item.getItemMeta();
            if (meta.displayName() != null) {
                // Names and lore lines are flattened to plain strings, so colours and styles are
                // lost, unlike the game, which stores them as full text components.
                components.putString("minecraft:custom_name", plain(meta.displayName()));
            }
            if (meta.lore() != null) {
                components.put("minecraft:lore", ListBinaryTag.from(meta.lore().stream()
                        .map(line -> StringBinaryTag.stringBinaryTag(plain(line))).toList()));
            }
            if (meta instanceof BlockStateMeta blockMeta && blockMeta.getBlockState() instanceof Container container) {
                List<BinaryTag> slots = new ArrayList<>();
                ItemStack[] contents = container.getInventory().getContents();
                for (int i = 0; i < contents.length; i++) {
                    if (contents[i] != null) {
                        slots.add(CompoundBinaryTag.builder().putInt("slot", i).put("item", write(contents[i])).build());
                    }
                }
                components.put("minecraft:container", ListBinaryTag.from(slots));
            }
            if (meta instanceof BundleMeta bundleMeta) {
                components.put("minecraft:bundle_contents",
                        ListBinaryTag.from(bundleMeta.getItems().stream().map(ItemTags::write).toList()));
            }
        }
        CompoundBinaryTag built = components.build();
        CompoundBinaryTag tag = CompoundBinaryTag.builder()
                .putString("id", "minecraft:" + item.getType().name().toLowerCase(Locale.ROOT))
                .putInt("count", item.getAmount())
                .build();
        return built.size() == 0 ? tag : tag.put("components", built);
    }

    /** Host: the item of a compound; an id that this server does not know throws. */
    public static ItemStack read(CompoundBinaryTag tag) {
        Material type = Material.matchMaterial(tag.getString("id"));
        if (type == null || type.isAir()) {
            throw new IllegalArgumentException("Unknown item id: " + tag.getString("id"));
        }
        ItemStack item = new ItemStack(type, tag.getInt("count", 1));
        CompoundBinaryTag components = tag.getCompound("components");
        if (components.size() == 0) {
            return item;
        }
        ItemMeta meta = item.getItemMeta();
        if (components.get("minecraft:custom_name") != null) {
            meta.displayName(Component.text(components.getString("minecraft:custom_name")));
        }
        if (components.get("minecraft:lore") != null) {
            meta.lore(components.getList("minecraft:lore").stream()
                    .map(line -> (Component) Component.text(((StringBinaryTag) line).value())).toList());
        }
        if (meta instanceof BlockStateMeta blockMeta && blockMeta.getBlockState() instanceof Container container) {
            for (BinaryTag slot : components.getList("minecraft:container")) {
                CompoundBinaryTag entry = (CompoundBinaryTag) slot;
                container.getInventory().setItem(entry.getInt("slot"), read(entry.getCompound("item")));
            }
            blockMeta.setBlockState(container);
        }
        if (meta instanceof BundleMeta bundleMeta) {
            bundleMeta.setItems(components.getList("minecraft:bundle_contents").stream()
                    .map(entry -> read((CompoundBinaryTag) entry)).toList());
        }
        item.setItemMeta(meta);
        return item;
    }

    private static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }
}
