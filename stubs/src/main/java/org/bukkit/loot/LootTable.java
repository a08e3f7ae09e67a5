// Stand-in for the Paper server API: a loot table.
package org.bukkit.loot;

public interface LootTable {
}
