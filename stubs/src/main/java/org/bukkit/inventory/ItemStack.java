// Stand-in for the Paper server API: a stack of one material, with an optional meta.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.block.BlockState;
import org.bukkit.block.Container;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.BundleMeta;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack implements Cloneable {

    private final Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    /** True once a meta was set, as Paper's is for a stack with components. */
    public boolean hasItemMeta() {
        return meta != null;
    }

    /** A copy of the meta, or a new one of the kind this material takes. */
    public ItemMeta getItemMeta() {
        if (meta != null) {
            return meta.clone();
        }
        if (type == Material.BUNDLE) {
            return new BundleMeta();
        }
        BlockState state = BlockState.create(null, type);
        if (state instanceof Container) {
            return new BlockStateMeta(state);
        }
        return type.isAir() ? null : new ItemMeta();
    }

    public boolean setItemMeta(ItemMeta itemMeta) {
        meta = itemMeta == null ? null : itemMeta.clone();
        return true;
    }

    /** Same material and neither carries a meta: this stand-in stacks only plain items. */
    public boolean isSimilar(ItemStack other) {
        return other != null && other.type == type && meta == null && other.meta == null;
    }

    @Override
    public ItemStack clone() {
        ItemStack copy = new ItemStack(type, amount);
        copy.meta = meta == null ? null : meta.clone();
        return copy;
    }

    public byte[] serializeAsBytes() {
        return ItemTags.toBytes(this);
    }

    public static ItemStack deserializeBytes(byte[] bytes) {
        return ItemTags.fromBytes(bytes);
    }
}
