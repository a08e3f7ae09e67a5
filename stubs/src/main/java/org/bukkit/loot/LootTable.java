// Stand-in for the Paper server API: a loot table, known by its key.
package org.bukkit.loot;

import org.bukkit.NamespacedKey;

public interface LootTable {

    NamespacedKey getKey();
}
