package me.evravel.dclink;

import me.clip.placeholderapi.PlaceholderAPI;
import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.entities.Guild;
import net.dv8tion.jda.api.entities.Member;
import me.evravel.dclink.storage.LinkStore;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.Plugin;

public class NicknameSyncManager implements Listener {

    private final Plugin plugin;
    private final ConfigManager configManager;
    private final LinkStore linkStore;
    private final DiscordBotManager discordBotManager;

    public NicknameSyncManager(Plugin plugin, ConfigManager configManager, LinkStore linkStore,
            DiscordBotManager discordBotManager) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.linkStore = linkStore;
        this.discordBotManager = discordBotManager;
    }

    public void start() {
        if (!configManager.nicknameSyncEnabled()) {
            return;
        }
        // Minutes to ticks at 20 ticks per second, e.g. 5 minutes gives 6,000 ticks; the setting
        // is clamped to at least 1 minute.
        int intervalTicks = configManager.nicknameSyncCycleMinutes() * 60 * 20;
        Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            for (Player player : Bukkit.getOnlinePlayers()) {
                syncPlayer(player);
            }
        }, intervalTicks, intervalTicks);
    }

    /**
     * Monitor priority runs after every other join handler, so the display name has its final
     * value.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        syncPlayer(event.getPlayer());
    }

    public void syncPlayer(Player player) {
        if (!configManager.nicknameSyncEnabled()) {
            return;
        }
        // Players without this permission are never renamed, on join or in the timer sweep.
        if (!player.hasPermission("wdclink.nicknamesync")) {
            return;
        }
        JDA jda = discordBotManager.getJda();
        if (jda == null) {
            return;
        }
        String discordId = linkStore.getDiscordId(player.getUniqueId());
        if (discordId == null) {
            return;
        }
        Guild guild = jda.getGuildById(configManager.guildId());
        if (guild == null) {
            return;
        }

        String nickname = resolveFormat(player);
        // Discord nicknames cap at 32 chars
        if (nickname.length() > 32) {
            nickname = nickname.substring(0, 32);
        }

        // Effectively-final copy for the lambda below
        String finalNickname = nickname;
        // The lookup is queued, so this returns before the rename happens and never blocks the
        // main thread.
        guild.retrieveMemberById(discordId).queue(
                (Member member) -> applyNickname(guild, member, finalNickname),
                (err) -> {} // member not found (they may have left the guild) - skip silently
        );
    }

    private void applyNickname(Guild guild, Member member, String nickname) {
        // Avoid redundant API calls if already correct
        if (nickname.equals(member.getNickname()) || (member.getNickname() == null
                && nickname.equals(member.getUser().getName()))) {
            return;
        }
        guild.modifyNickname(member, nickname).queue(null, (err) -> {
            // Common: Missing Permissions, or trying to rename the guild owner
            String message = err.getMessage() == null ? "" : err.getMessage();
            // Matched by message text; permission and role order errors are logged at fine level
            // so routine skips don't flood the log.
            if (message.contains("Missing Permissions") || message.contains("hierarchy")) {
                plugin.getLogger().fine("Skipped nickname sync for " + member.getUser().getName()
                        + " - likely the bot's role is below theirs, or they're the guild owner.");
            } else {
                plugin.getLogger().warning("Failed to sync nickname for " + member.getUser().getName() + ": "
                        + message);
            }
        });
    }

    /**
     * Builds the nickname for a player. Resolves %username%, %displayname% and any PlaceholderAPI placeholders
     * if PlaceholderAPI is installed.
     */
    private String resolveFormat(Player player) {
        // Manual replacements run before PlaceholderAPI, so that plugin never sees these two
        // tokens.
        String format = configManager.nicknameSyncFormat()
                .replace("%displayname%", PlainTextComponentSerializer.plainText().serialize(player.displayName()))
                .replace("%username%", player.getName());
        if (Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null) {
            try {
                // Any exception from PlaceholderAPI keeps the already replaced format instead of
                // failing the sync.
                format = PlaceholderAPI.setPlaceholders(player, format);
            } catch (Exception ignored) {
                // Fall back to the format with the manual replacements already applied above
            }
        }
        return format;
    }

}
