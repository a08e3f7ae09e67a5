/*
 * Groups an inventory, a ContainerLink and a read-only flag into one record.
 */
package dev.xeaf.stolenitemadmin.view;

import org.bukkit.inventory.Inventory;

public record ViewNode(Inventory inventory, ContainerLink link, boolean readOnly) {
}
