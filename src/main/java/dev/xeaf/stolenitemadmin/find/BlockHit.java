package dev.xeaf.stolenitemadmin.find;

import org.bukkit.Material;
import org.bukkit.World;

/** A block that {@code /find blocks} reports, and whether it lies inside a generated structure. */
public record BlockHit(World world, int x, int y, int z, Material type, boolean natural) {
}
