// Stand-in for the Paper server API: slots of items; a slot stores a copy, and reads hand out the stored stack.
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;

public class Inventory {

    private final ItemStack[] items;
    private final Component title;
    private final Location location;

    /** Host: an inventory of the given size, with a title when shown as a GUI and a location when a block holds it. */
    public Inventory(int size, Component title, Location location) {
        this.items = new ItemStack[size];
        this.title = title;
        this.location = location;
    }

    public int getSize() {
        return items.length;
    }

    public ItemStack getItem(int index) {
        return items[index];
    }

    public void setItem(int index, ItemStack item) {
        items[index] = item == null || item.getType().isAir() || item.getAmount() <= 0 ? null : item.clone();
    }

    public ItemStack[] getContents() {
        ItemStack[] contents = new ItemStack[getSize()];
        for (int i = 0; i < contents.length; i++) {
            contents[i] = getItem(i);
        }
        return contents;
    }

    public void setContents(ItemStack[] contents) {
        for (int i = 0; i < getSize(); i++) {
            // Extra entries are dropped here; Paper rejects an array longer than the inventory.
            setItem(i, i < contents.length ? contents[i] : null);
        }
    }

    public int firstEmpty() {
        for (int i = 0; i < getSize(); i++) {
            if (getItem(i) == null) {
                return i;
            }
        }
        return -1;
    }

    public Location getLocation() {
        return location;
    }

    /** Host: the title given at creation. */
    public Component title() {
        return title;
    }
}
