package me.evravel.dclink;

import java.util.Map;
import java.util.UUID;

import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.entities.User;
import net.dv8tion.jda.api.entities.channel.concrete.PrivateChannel;
import me.evravel.dclink.skin.AvatarResolver;
import me.evravel.dclink.storage.LinkStore;

import net.kyori.adventure.text.Component;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Minecraft-side handler for /connect. RoleSyncManager may be null when LuckPerms is absent, and
 * its use is guarded here.
 */
public class ConnectCommand implements CommandExecutor {

    private final DCLinkPlugin plugin;
    private final ConfigManager configManager;
    private final LinkCodeManager linkCodeManager;
    private final DiscordBotManager discordBotManager;
    private final JoinQuitSuppressionListener joinQuitListener;
    private final LinkStore linkStore;
    private final RoleSyncManager roleSyncManager;
    private final NicknameSyncManager nicknameSyncManager;

    public ConnectCommand(DCLinkPlugin plugin, ConfigManager configManager, LinkCodeManager linkCodeManager, DiscordBotManager discordBotManager, JoinQuitSuppressionListener joinQuitListener, LinkStore linkStore, RoleSyncManager roleSyncManager, NicknameSyncManager nicknameSyncManager) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.linkCodeManager = linkCodeManager;
        this.discordBotManager = discordBotManager;
        this.joinQuitListener = joinQuitListener;
        this.linkStore = linkStore;
        this.roleSyncManager = roleSyncManager;
        this.nicknameSyncManager = nicknameSyncManager;
    }

    // /connect <code> - Minecraft side of completing the link. Looks the code up WITHOUT
    // consuming it first; only once every check passes is it consumed and the link written
    // off the main thread.
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(configManager.minecraftComponent("PlayersOnly"));
            return true;
        }

        if (args.length < 1) {
            sender.sendMessage(configManager.minecraftComponent("ConnectUsage"));
            return true;
        }

        final Player player = (Player) sender;
        final UUID uuid = player.getUniqueId();
        final String uuidStr = uuid.toString();

        // Lockout check first, so repeated wrong codes from this player are rate-limited.
        LinkCodeManager.AttemptCheck attemptCheck = linkCodeManager.checkConnectAttempt(uuidStr);
        // A locked-out player is refused before the code is even looked at, so a lockout also
        // blocks a correct code until it expires.
        if (!attemptCheck.allowed) {
            sender.sendMessage(configManager.minecraftComponent("ConnectLockedOut", Map.of("seconds", attemptCheck.lockedSeconds)));
            return true;
        }

        // Codes are matched upper-cased, so players may type them in any case.
        String code = args[0].toUpperCase();
        final LinkCodeManager.PendingCode entry = linkCodeManager.peekCode(code);
        if (entry == null) {
            // Only an unknown or expired code counts as a failed attempt; being already linked
            // does not.
            linkCodeManager.recordFailedConnectAttempt(uuidStr);
            sender.sendMessage(configManager.minecraftComponent("InvalidOrExpiredCode"));
            return true;
        }

        // Checked after the code lookup, so an already-linked player with a valid code keeps that
        // code unconsumed and their failure counter untouched.
        if (linkStore.isLinked(uuid)) {
            sender.sendMessage(configManager.minecraftComponent("AlreadyLinked"));
            return true;
        }

        // Correct code - reset this player's failed attempts, and only NOW consume the code.
        linkCodeManager.clearConnectAttempts(uuidStr);
        // Consumed on the main thread before the async task starts, so a second /connect with the
        // same code finds nothing once this line has run.
        linkCodeManager.removeCode(code);
        new BukkitRunnable() {
            @Override
            public void run() {
                // The link is written before any Discord call, so a failed DM or sync never undoes
                // it.
                linkStore.link(uuid, entry.discordId);

                JDA jda = discordBotManager.getJda();
                // With no JDA instance the confirmation DM is skipped entirely, without a warning.
                if (jda != null) {
                    try {
                        // Each complete() blocks this async thread until Discord answers, which is
                        // why the whole block runs off the main thread.
                        User user = jda.retrieveUserById(entry.discordId).complete();
                        PrivateChannel privateChannel = user.openPrivateChannel().complete();
                        privateChannel.sendMessage(configManager.discordMessage("LinkedConfirmation", Map.of("player", player.getName()))).complete();
                    } catch (Exception e) {
                        // Any failure to DM only logs a warning; the link stands.
                        plugin.getLogger().warning("Linked " + player.getName() + " to Discord ID " + entry.discordId
                                + ", but couldn't DM the confirmation (DMs closed, account deleted, etc.): " + e.getMessage());
                    }
                }

                // New link exists now - sync their Discord roles right away instead of waiting
                // for the next periodic run.
                if (roleSyncManager != null) {
                    // Runs on the async thread, before the player sees the success message.
                    roleSyncManager.syncMemberRolesFromGroups(uuid);
                }

                if (configManager.linkEventsChannelEnabled()) {
                    String text = configManager.linkedFormat()
                            .replace("{player}", player.getName())
                            .replace("{discordId}", entry.discordId);
                    // The avatar is taken from the player name, not the UUID.
                    discordBotManager.postAnnouncementEmbed(configManager.linkChannelId(), AvatarResolver.urlForUsername(player.getName()), text, configManager.linkedEmbedColor());
                }

                // Back to the main thread for server-touching calls (messaging the player, broadcasting a
                // join that was held back) - Bukkit isn't guaranteed thread-safe outside its own scheduler.
                new BukkitRunnable() {
                    @Override
                    public void run() {
                        // The player may have logged off by the time this runs.
                        player.sendMessage(configManager.minecraftComponent("LinkSuccess"));

                        // Apply their Discord nickname right away.
                        if (nicknameSyncManager != null) {
                            nicknameSyncManager.syncPlayer(player);
                        }

                        // `liftSilence` removes the hold on this player and hands back any join
                        // message that was held back, to broadcast now that they've linked.
                        Component pendingJoin = joinQuitListener.liftSilence(player);
                        if (pendingJoin != null) {
                            plugin.getServer().broadcast(pendingJoin);
                        }
                    }
                }.runTask(plugin);
            }
        }.runTaskAsynchronously(plugin);
        return true;
    }
}
