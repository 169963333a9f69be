// Stand-in for Paper's org.bukkit.Server: the members the plugin calls.
package org.bukkit;

import java.util.Collection;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {

    PluginManager getPluginManager();

    BukkitScheduler getScheduler();

    OfflinePlayer getOfflinePlayer(UUID id);

    OfflinePlayer getOfflinePlayer(String name);

    OfflinePlayer[] getOfflinePlayers();

    Set<OfflinePlayer> getBannedPlayers();

    Collection<? extends Player> getOnlinePlayers();

    int broadcast(Component message);

    boolean hasWhitelist();
}
