// Stand-in for Paper's org.bukkit.OfflinePlayer.
package org.bukkit;

import java.util.UUID;

import org.bukkit.profile.PlayerProfile;

public interface OfflinePlayer {

    String getName();

    UUID getUniqueId();

    PlayerProfile getPlayerProfile();

    boolean isWhitelisted();

    BanEntry<PlayerProfile> banPlayer(String reason);
}
