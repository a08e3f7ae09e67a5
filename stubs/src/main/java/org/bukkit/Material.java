// Stand-in for the Paper server API: the materials that the plug-in, its tests and the console use.
package org.bukkit;

import java.util.Locale;

public enum Material {
    AIR(true), STONE(true), DIRT(true), DIAMOND_BLOCK(true), CHEST(true), BARREL(true),
    SHULKER_BOX(true), SPAWNER(true), BARRIER(true),
    DIAMOND(false), EMERALD(false), BUNDLE(false), DIAMOND_HELMET(false), SHIELD(false);

    private final boolean block;

    Material(boolean block) {
        this.block = block;
    }

    public boolean isBlock() {
        return block;
    }

    public boolean isAir() {
        return this == AIR;
    }

    /** The material of a name such as {@code diamond} or an id such as {@code minecraft:diamond}. */
    public static Material matchMaterial(String name) {
        String upper = name.toUpperCase(Locale.ROOT);
        try {
            return valueOf(upper.startsWith("MINECRAFT:") ? upper.substring(10) : upper);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
