// Stand-in for the Paper server API: the two halves of a double chest seen as one 54-slot inventory.
package org.bukkit.inventory;

public class DoubleChestInventory extends Inventory {

    private final Inventory left;
    private final Inventory right;

    public DoubleChestInventory(Inventory left, Inventory right) {
        super(left.getSize() + right.getSize(), null, null);
        this.left = left;
        this.right = right;
    }

    public Inventory getLeftSide() {
        return left;
    }

    public Inventory getRightSide() {
        return right;
    }

    @Override
    public ItemStack getItem(int index) {
        return index < left.getSize() ? left.getItem(index) : right.getItem(index - left.getSize());
    }

    @Override
    public void setItem(int index, ItemStack item) {
        if (index < left.getSize()) {
            left.setItem(index, item);
        } else {
            right.setItem(index - left.getSize(), item);
        }
    }
}
