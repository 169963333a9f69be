package me.evravel.dclink;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.entities.Guild;
import net.dv8tion.jda.api.entities.UserSnowflake;
import net.dv8tion.jda.api.events.guild.GuildBanEvent;
import net.dv8tion.jda.api.hooks.ListenerAdapter;
import me.evravel.dclink.storage.LinkStore;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;

/**
 * Optional, both-directions ban sync between the Minecraft server and the
 * Discord server (both default OFF - see ConfigManager.banSyncMinecraftToDiscord
 * /banSyncDiscordToMinecraft).
 *
 * Minecraft -> Discord: we poll {@link Bukkit#getBannedPlayers()} for newly-added
 * UUIDs and look up each one against {@link LinkStore}. A short debounce set
 * stops a synced ban from bouncing back in the other direction.
 *
 * Discord -> Minecraft is event-driven via JDA's onGuildBan.
 */
public class BanSyncManager extends ListenerAdapter implements Listener {

    /**
     * A value of 30 seconds becomes 600 ticks (20 ticks per second) for both the first delay and
     * the repeat period. A ban made in-game can therefore take up to about 30 seconds to reach
     * Discord.
     */
    private static final int MC_POLL_INTERVAL_SECONDS = 30;

    private final Plugin plugin;
    private final ConfigManager configManager;
    private final LinkStore linkStore;
    private final DiscordBotManager discordBotManager;

    // Debounce so a ban applied from one direction doesn't bounce back as the
    // other direction's own ban event and get re-applied in a loop.
    private final Set<String> recentlySynced = ConcurrentHashMap.newKeySet();
    /**
     * This set is replaced, never changed in place, on each poll. It is read and written only from
     * the async poll task after start() seeds it.
     */
    private Set<UUID> knownBannedUuids = new HashSet<>();

    public BanSyncManager(Plugin plugin, ConfigManager configManager, LinkStore linkStore,
                          DiscordBotManager discordBotManager) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.linkStore = linkStore;
        this.discordBotManager = discordBotManager;
    }

    public void start() {
        // Seed the known-banned set so a server restart doesn't replay every
        // existing ban as a "new" one on the very first poll tick.
        knownBannedUuids = currentBannedUuids();
        // Runs off the main thread. The first run comes one full interval after start, so bans
        // that already existed have already been recorded.
        Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, this::pollForNewBans,
                20L * MC_POLL_INTERVAL_SECONDS, 20L * MC_POLL_INTERVAL_SECONDS);
    }

    private Set<UUID> currentBannedUuids() {
        return Bukkit.getBannedPlayers().stream()
                .map(OfflinePlayer::getUniqueId)
                .collect(Collectors.toSet());
    }

    // --- Minecraft -> Discord ---

    private void pollForNewBans() {
        if (!configManager.banSyncMinecraftToDiscord()) return;

        // A UUID that is unbanned and later banned again shows up as new on a later poll, because
        // the known set is rebuilt from the current list every time.
        Set<UUID> current = currentBannedUuids();
        for (UUID uuid : current) {
            if (!knownBannedUuids.contains(uuid)) {
                onNewMinecraftBan(uuid);
            }
        }
        // Updating the set after the loop means each newly seen ban is handled exactly once, even
        // if mirroring it to Discord fails.
        knownBannedUuids = current;
    }

    private void onNewMinecraftBan(UUID uuid) {
        // This key is a UUID string that was added when a Discord ban was mirrored in. Consuming
        // it stops that in-game ban from being sent back to Discord.
        if (recentlySynced.remove(uuid.toString())) return;
        String discordId = linkStore.getDiscordId(uuid);
        // Unlinked players, a missing bot, or an unknown guild all skip the ban silently. The UUID
        // is still recorded as known, so it is never retried.
        if (discordId == null) return;

        JDA jda = discordBotManager.getJda();
        if (jda == null) return;
        Guild guild = jda.getGuildById(configManager.guildId());
        if (guild == null) return;

        // Queued on JDA's own thread pool rather than blocking on the
        // network round-trip.
        markSynced(discordId);
        // A deletion window of 0 seconds bans the user without removing any of their past
        // messages.
        guild.ban(UserSnowflake.fromId(discordId), 0, TimeUnit.SECONDS)
                .reason("Banned on the Minecraft server")
                .queue(null, err -> plugin.getLogger().warning(
                        "Failed to mirror a ban to Discord for " + Bukkit.getOfflinePlayer(uuid).getName() + ": " + err.getMessage()));
    }

    /**
     * Keys are plain strings, either Discord IDs or UUID strings, in one shared set. The two
     * formats cannot collide.
     */
    private void markSynced(String id) {
        recentlySynced.add(id);
        // Debounce window of one poll interval plus 100 server ticks, so the poll after a ban
        // mirrored in from Discord still finds its key.
        Bukkit.getScheduler().runTaskLaterAsynchronously(plugin, () -> recentlySynced.remove(id),
                20L * MC_POLL_INTERVAL_SECONDS + 100L);
    }

    // --- Discord -> Minecraft ---

    @Override
    public void onGuildBan(GuildBanEvent event) {
        if (!configManager.banSyncDiscordToMinecraft()) return;
        // This handler runs on a JDA thread. Only the link lookup and the mark happen here; the
        // ban itself is scheduled onto the main thread below.
        String discordId = event.getUser().getId();
        if (recentlySynced.remove(discordId)) return;

        // Only linked players can be mirrored.
        UUID uuid = linkStore.getUuid(discordId);
        if (uuid == null) return;

        markSynced(uuid.toString());
        // banPlayer touches server state, so it is moved onto the main server thread.
        Bukkit.getScheduler().runTask(plugin, () -> {
            OfflinePlayer player = Bukkit.getOfflinePlayer(uuid);
            // '&' is converted to '§' so the configured reason can use legacy colour codes. Every
            // '&' is converted, including ones not meant as codes.
            player.banPlayer(configManager.banSyncDiscordToMinecraftReason()
                    .replace('&', '§'));
        });
    }
}
