// Stand-in for the Paper server API: what owns an inventory (GUIs here have none).
package org.bukkit.inventory;

public interface InventoryHolder {
}
