// Stand-in for the Paper server API: the meta of a bundle, a list of stacks.
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.inventory.ItemStack;

public class BundleMeta extends ItemMeta {

    private List<ItemStack> items = new ArrayList<>();

    public List<ItemStack> getItems() {
        return items.stream().map(ItemStack::clone).toList();
    }

    public void setItems(List<ItemStack> stacks) {
        items = stacks == null ? new ArrayList<>() : stacks.stream().map(ItemStack::clone).toList();
    }

    @Override
    public BundleMeta clone() {
        BundleMeta copy = (BundleMeta) super.clone();
        copy.setItems(items);
        return copy;
    }
}
