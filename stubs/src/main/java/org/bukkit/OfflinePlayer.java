// Stand-in for the Paper server API: a player known by name, online or not.
package org.bukkit;

import java.util.UUID;

public record OfflinePlayer(UUID uuid, String name, boolean played) {

    public UUID getUniqueId() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    public boolean hasPlayedBefore() {
        return played;
    }
}
