/*
 * Immutable value recording where a nested container sits: the source inventory, the slot index
 * inside it, and its ContainerKind.
 */
package dev.xeaf.stolenitemadmin.view;

import org.bukkit.inventory.Inventory;

public final class ContainerLink {

    private final Inventory sourceInventory;
    /**
     * Slot index in sourceInventory; the constructor stores it without range checking.
     */
    private final int slot;
    private final ContainerKind kind;

    public ContainerLink(Inventory sourceInventory, int slot, ContainerKind kind) {
        this.sourceInventory = sourceInventory;
        this.slot = slot;
        this.kind = kind;
    }

    public Inventory sourceInventory() {
        return sourceInventory;
    }

    public int slot() {
        return slot;
    }

    public ContainerKind kind() {
        return kind;
    }
}
