package dev.xeaf.stolenitemadmin.util;

import dev.xeaf.stolenitemadmin.view.ContainerKind;

import net.kyori.adventure.text.Component;

/**
 * Title components for the viewer GUIs.
 */
public final class UiTitles {

    private UiTitles() {
    }

    /** Title for an inventory viewer. */
    public static Component inventory(String ownerName) {
        return Component.text(ownerName + "'s inventory");
    }

    /** Title for an ender-chest viewer. */
    public static Component enderChest(String ownerName) {
        return Component.text(ownerName + "'s enderchest");
    }

    /** Title for a shulker-box / bundle viewer. */
    public static Component container(String ownerName, ContainerKind kind) {
        String noun = kind == ContainerKind.BUNDLE ? "bundle" : "shulkerbox";
        return Component.text(ownerName + "'s " + noun);
    }

    /** Appends the {@code (offline)} marker to a title. */
    public static Component offline(Component base) {
        return base.append(Component.text(" (offline)"));
    }
}
