// Stand-in for Paper's player: an offline-mode player with no skin, known to the server once met.
package standin.server;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.BanEntry;
import org.bukkit.entity.Player;
import org.bukkit.profile.PlayerProfile;

final class StandInPlayer implements Player {

    private final StandInServer server;
    private final String name;
    private final UUID uuid;
    volatile boolean online;

    StandInPlayer(StandInServer server, String name, UUID uuid) {
        this.server = server;
        this.name = name;
        this.uuid = uuid;
    }

    static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public Component displayName() {
        return Component.text(name);
    }

    @Override
    public PlayerProfile getPlayerProfile() {
        return () -> () -> null;
    }

    @Override
    public boolean isWhitelisted() {
        return server.whitelist.contains(uuid);
    }

    @Override
    public BanEntry<PlayerProfile> banPlayer(String reason) {
        server.ban(this, reason);
        return new BanEntry<>() {
        };
    }

    @Override
    public void sendMessage(String message) {
        sendMessage(LegacyComponentSerializer.legacySection().deserialize(message));
    }

    @Override
    public void sendMessage(Component message) {
        server.print("to " + name, message);
    }

    @Override
    public boolean hasPermission(String permission) {
        // Only a permission whose plugin.yml default is true is granted here; no player counts as
        // an operator, and a not-op default gives false, whereas Bukkit grants that default to
        // every non-operator.
        return server.permissionDefaults.getOrDefault(permission, "op").equals("true");
    }
}
