package me.evravel.dclink;

import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.entities.channel.concrete.TextChannel;
import me.evravel.dclink.skin.AvatarResolver;
import me.evravel.dclink.webhook.WebhookManager;
import me.evravel.dclink.webhook.WebhookRelay;

import org.bukkit.entity.Player;

/**
 * Posts a player's chat and announcements to Discord, either as the player (their name and head
 * through the channel's webhook) or as an embed with their head. Nothing is posted while the bot is
 * down or when the channel doesn't resolve.
 */
public class WebhookAnnouncer {

    private final DiscordBotManager discordBotManager;
    private final WebhookManager webhookManager;
    private final WebhookRelay webhookRelay;
    private final AvatarResolver avatarResolver;

    public WebhookAnnouncer(DiscordBotManager discordBotManager, WebhookManager webhookManager,
                            WebhookRelay webhookRelay, AvatarResolver avatarResolver) {
        this.discordBotManager = discordBotManager;
        this.webhookManager = webhookManager;
        this.webhookRelay = webhookRelay;
        this.avatarResolver = avatarResolver;
    }

    /**
     * Posts the content as the player through the channel's webhook. If the webhook can't be set up
     * and fallbackToBot is true, the bot posts the content itself instead.
     */
    public void announce(Player player, boolean fallbackToBot, String channelId, String content) {
        JDA jda = discordBotManager.getJda();
        // No bot connection or no channel ID means nothing is posted, not even through the bot
        // fallback.
        if (jda == null || channelId == null || channelId.isEmpty()) {
            return;
        }
        TextChannel channel = jda.getTextChannelById(channelId);
        if (channel == null) {
            return;
        }
        // Read here, before the callback, which may run later on another thread.
        String username = player.getName();
        String avatarUrl = avatarResolver.resolve(player);
        // The fallback covers only a failed webhook lookup. A post that fails after that is just
        // logged by the relay.
        webhookManager.resolveWebhookUrl(channel).whenComplete((url, err) -> {
            if (err == null) {
                webhookRelay.post(jda, url, username, avatarUrl, content);
            } else if (fallbackToBot) {
                // The bot's post carries the bare content, without the player's name or head.
                discordBotManager.sendPlainMessage(channelId, content);
            }
        });
    }

    /** Posts the announcement embed with the player's head. */
    public void announceEmbed(Player player, String channelId, String content, int color) {
        discordBotManager.postAnnouncementEmbed(channelId, avatarResolver.resolve(player), content, color);
    }
}
