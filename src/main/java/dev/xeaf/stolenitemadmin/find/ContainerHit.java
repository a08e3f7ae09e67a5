package dev.xeaf.stolenitemadmin.find;

import java.util.Map;

import org.bukkit.Material;
import org.bukkit.World;

/**
 * A container that {@code /find containers} reports: where it is, its block, how many of its slots
 * are filled, the items it holds, how many match the searched material, and whether world
 * generation (not a player) most likely placed it.
 */
public record ContainerHit(World world, int x, int y, int z, Material type,
                           int filledSlots, int size, int totalItems, int matching,
                           boolean natural, Map<Material, Integer> counts) {
}
