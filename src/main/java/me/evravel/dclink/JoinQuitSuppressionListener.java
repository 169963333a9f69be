package me.evravel.dclink;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.evravel.dclink.storage.LinkStore;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;

/**
 * Suppresses the join/quit broadcast messages for players who aren't
 * Discord-linked, when enabled in the config. The original join message is
 * stashed so it can be handed back once the player's silence is lifted.
 */
public class JoinQuitSuppressionListener implements Listener {

    private final Plugin plugin;
    private final ConfigManager configManager;
    private final LinkStore linkStore;

    // Players who joined without a link: their join message is blanked but
    // stashed here so it can be returned by liftSilence.
    private final Map<UUID, Component> pendingJoinMessages = new ConcurrentHashMap<>();

    public JoinQuitSuppressionListener(Plugin plugin, ConfigManager configManager,
                                       LinkStore linkStore) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.linkStore = linkStore;
    }

    private boolean enabled() {
        return configManager.config().getBoolean("SuppressJoinQuitUntilLinked", false);
    }

    /**
     * HIGHEST runs after lower-priority handlers, so the message stashed here includes their
     * changes, and only MONITOR listeners still see the blanked value.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerJoin(PlayerJoinEvent event) {
        if (!enabled()) {
            return;
        }
        final Player player = event.getPlayer();
        // The link is checked when the player joins; a player who links later stays silent until
        // liftSilence is called.
        if (linkStore.isLinked(player.getUniqueId())) {
            return; // linked players get their message as usual
        }

        // Unlinked: blank the message and stash the original.
        Component originalMessage = event.joinMessage();
        // A join message another plugin has already removed is not stashed, so liftSilence returns
        // null.
        if (originalMessage != null) {
            pendingJoinMessages.put(player.getUniqueId(), originalMessage);
        }
        event.joinMessage(null);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerQuit(PlayerQuitEvent event) {
        if (!enabled()) {
            return;
        }
        final Player player = event.getPlayer();
        if (!linkStore.isLinked(player.getUniqueId())) {
            // Nobody else should see this player's quit message either.
            event.quitMessage(null);
        }
        // linked or not -- clean up any pending stash for this UUID
        Bukkit.getScheduler().runTaskLater(plugin, () ->
                pendingJoinMessages.remove(player.getUniqueId()), 1L);
    }

    /**
     * Removes and returns the stashed join message for this player,
     * or null if no pending message existed.
     */
    public Component liftSilence(Player player) {
        // Each stash can be lifted only once; a second call returns null.
        return pendingJoinMessages.remove(player.getUniqueId());
    }
}
