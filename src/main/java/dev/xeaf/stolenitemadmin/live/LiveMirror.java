package dev.xeaf.stolenitemadmin.live;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;

/**
 * Mirrors items from an admin-facing GUI inventory back to the real, currently-online target
 * player.
 */
public interface LiveMirror {

    /** The online player this mirror writes to. */
    Player target();

    /**
     * Reads the given GUI inventory and updates the target player's inventory so it reflects
     * what the admin currently sees.
     */
    void push(Inventory gui);
}
