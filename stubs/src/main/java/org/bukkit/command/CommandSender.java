// Stand-in for the Paper server API: who runs a command.
package org.bukkit.command;

import net.kyori.adventure.text.Component;

public interface CommandSender {

    String getName();

    void sendMessage(Component message);

    boolean hasPermission(String permission);
}
