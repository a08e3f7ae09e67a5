// Stand-in for the Paper server API: something filled from a loot table when first opened.
package org.bukkit.loot;

public interface Lootable {

    LootTable getLootTable();
}
