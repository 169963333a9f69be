// Stand-in for Paper's org.bukkit.command.CommandSender; sendMessage(Component) comes from Adventure's Audience.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

public interface CommandSender extends Audience {

    void sendMessage(String message);

    String getName();

    boolean hasPermission(String name);
}
