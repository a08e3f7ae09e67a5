// Stand-in for the Paper server API: a login about to happen, which a handler may refuse.
package org.bukkit.event.player;

import java.util.UUID;

import net.kyori.adventure.text.Component;

public class AsyncPlayerPreLoginEvent {

    public enum Result {
        /**
         * Paper also has KICK_FULL, KICK_BANNED and KICK_WHITELIST.
         */
        ALLOWED, KICK_OTHER
    }

    private final UUID uuid;
    private Result result = Result.ALLOWED;
    private Component kickMessage = Component.empty();

    public AsyncPlayerPreLoginEvent(UUID uuid) {
        this.uuid = uuid;
    }

    public UUID getUniqueId() {
        return uuid;
    }

    public void disallow(Result loginResult, Component message) {
        result = loginResult;
        kickMessage = message;
    }

    public Result getLoginResult() {
        return result;
    }

    public Component kickMessage() {
        return kickMessage;
    }
}
