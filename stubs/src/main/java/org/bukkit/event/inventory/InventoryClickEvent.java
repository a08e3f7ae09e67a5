// Stand-in for the Paper server API: a click on a slot, fired before the items move.
package org.bukkit.event.inventory;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends InventoryInteractEvent {

    private final Inventory clickedInventory;
    private final int slot;
    private final ClickType click;
    /**
     * The cursor and the current item are fixed when the event is made, unlike Paper, which reads
     * both from the view on each call.
     */
    private final ItemStack cursor;
    private final ItemStack currentItem;

    public InventoryClickEvent(InventoryView view, Inventory clickedInventory, int slot, ClickType click,
                               ItemStack cursor, ItemStack currentItem) {
        super(view);
        this.clickedInventory = clickedInventory;
        this.slot = slot;
        this.click = click;
        this.cursor = cursor;
        this.currentItem = currentItem;
    }

    public Inventory getClickedInventory() {
        return clickedInventory;
    }

    public int getSlot() {
        return slot;
    }

    public ClickType getClick() {
        return click;
    }

    public ItemStack getCursor() {
        return cursor;
    }

    public ItemStack getCurrentItem() {
        return currentItem;
    }
}
