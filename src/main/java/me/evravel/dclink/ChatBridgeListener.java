package me.evravel.dclink;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

/**
 * Relays in-game chat out to Discord and lets DiscordBotManager (via this class)
 * relay Discord chat back in.
 *
 * When ChatBridgeUseWebhook is on, messages are posted through WebhookAnnouncer
 * as the player; otherwise they are sent as formatted text by the bot.
 */
public class ChatBridgeListener implements Listener {

    private final ConfigManager configManager;
    private final DiscordBotManager discordBotManager;
    private final WebhookAnnouncer announcer;

    public ChatBridgeListener(ConfigManager configManager, DiscordBotManager discordBotManager, WebhookAnnouncer announcer) {
        this.configManager = configManager;
        this.discordBotManager = discordBotManager;
        this.announcer = announcer;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onMinecraftChat(AsyncChatEvent event) {
        if (!configManager.chatBridgeEnabled()) return;
        Player player = event.getPlayer();
        // Formatting in the chat message is dropped. Only the plain text is relayed.
        String plainMessage = PlainTextComponentSerializer.plainText().serialize(event.message());

        // In webhook mode the ChatBridgeMinecraftToDiscordFormat template is skipped completely,
        // and the raw message text is posted.
        if (configManager.chatBridgeUseWebhook()) {
            // Posts "as the player" via the webhook's name/avatar rather than a
            // text prefix.
            announcer.announce(player, true, configManager.chatBridgeChannelId(), plainMessage);
            return;
        }

        // {player} is replaced first. A message body containing "{player}" stays literal because
        // {message} is substituted afterwards.
        String formatted = configManager.minecraftToDiscordFormat()
                .replace("{player}", player.getName())
                .replace("{message}", plainMessage);
        discordBotManager.sendChatBridgeMessage(formatted);
    }

    /**
     * Called by DiscordBotManager when a message arrives on the bridge channel.
     * The {name} and {message} placeholders are filled into the configured
     * format, which is then parsed as MiniMessage or legacy &-codes and
     * broadcast to everyone online.
     */
    public void relayDiscordToMinecraft(String discordName, String content) {
        // Discord-supplied text is escaped so it can't inject MiniMessage tags.
        Component formatted = configManager.parseMinecraftFormat(
                configManager.discordToMinecraftFormat(),
                Map.of("name", MiniMessage.miniMessage().escapeTags(discordName),
                        "message", MiniMessage.miniMessage().escapeTags(content)));
        // This is broadcast to every online player and the console, with no per-player permission
        // filter.
        Bukkit.broadcast(formatted);
    }
}
