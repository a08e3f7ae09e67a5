// Stand-in for the Paper server API: what clicks in and closes inventories.
package org.bukkit.entity;

public interface HumanEntity {
}
