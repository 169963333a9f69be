// Stand-in for Paper's org.bukkit.entity.Player.
package org.bukkit.entity;

import net.kyori.adventure.text.Component;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;

public interface Player extends OfflinePlayer, CommandSender {

    Component displayName();
}
