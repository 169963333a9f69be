/*
 * Turns join, quit, advancement and death events into Discord posts. Each handler checks its own
 * enable toggle in ConfigManager and fills placeholders in its configured format. It then hands
 * the text, the channel ID for that event and the event's embed colour to postAnnouncement.
 * postAnnouncement reads the embeds switch on every call, so a reloaded config takes effect
 * without re-registering the listener.
 */
package me.evravel.dclink;

import io.papermc.paper.advancement.AdvancementDisplay;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.advancement.Advancement;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerAdvancementDoneEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class AnnounceListener implements Listener {

    private final ConfigManager configManager;
    private final WebhookAnnouncer announcer;

    public AnnounceListener(ConfigManager configManager, WebhookAnnouncer announcer) {
        this.configManager = configManager;
        this.announcer = announcer;
    }

    // Routes an event announcement the same way regardless of event type, honouring
    // the global AnnouncementsUseEmbeds switch - each listener only passes in its
    // own configured embed colour.
    private void postAnnouncement(Player player, String channelId, String content, int embedColor) {
        if (configManager.announcementsUseEmbeds()) {
            announcer.announceEmbed(player, channelId, content, embedColor);
        } else {
            announcer.announce(player, true, channelId, content);
        }
    }

    /**
     * MONITOR runs after the other priorities, so the handler sees the event as other listeners
     * left it.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        if (!configManager.joinQuitChannelEnabled()) return;
        // Only {player} is substituted here, so any other brace text in JoinFormat is posted
        // literally.
        String text = configManager.joinFormat().replace("{player}", event.getPlayer().getName());
        postAnnouncement(event.getPlayer(), configManager.joinChannelId(), text, configManager.joinEmbedColor());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        // Join and quit share the single JoinQuitEnabled toggle, so they can't be switched on
        // separately.
        if (!configManager.joinQuitChannelEnabled()) return;
        String text = configManager.quitFormat().replace("{player}", event.getPlayer().getName());
        // With no "leave" entry in the Channels map, leaveChannelId falls back to the "global"
        // channel, or to an empty string if that is unset too.
        postAnnouncement(event.getPlayer(), configManager.leaveChannelId(), text, configManager.leaveEmbedColor());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onAdvancement(PlayerAdvancementDoneEvent event) {
        if (!configManager.advancementsChannelEnabled()) return;
        Advancement advancement = event.getAdvancement();
        AdvancementDisplay display = advancement.getDisplay();
        // Skip recipe unlocks and anything else the server deliberately hides
        // from chat - only real, announced advancements are interesting on Discord.
        if (display == null || !display.doesAnnounceToChat()) return;

        // The title is flattened to plain text, so styling on the advancement name never reaches
        // Discord.
        String name = PlainTextComponentSerializer.plainText().serialize(display.title());
        // With the default format, player Alex and title "Stone Age" this gives "**Alex** has made
        // the advancement **Stone Age**".
        String text = configManager.advancementFormat()
                .replace("{player}", event.getPlayer().getName())
                .replace("{advancement}", name);
        postAnnouncement(event.getPlayer(), configManager.advancementsChannelId(), text, configManager.advancementEmbedColor());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onDeath(PlayerDeathEvent event) {
        if (!configManager.deathsChannelEnabled()) return;
        Component deathMessageComponent = event.deathMessage();
        // A null death message falls back to "<name> died", so {deathMessage} is never filled with
        // "null".
        String deathMessage = deathMessageComponent != null
                ? PlainTextComponentSerializer.plainText().serialize(deathMessageComponent)
                : event.getPlayer().getName() + " died";
        // The default DeathFormat "☠️ {deathMessage}" has no {player}, so the player replacement
        // only matters for custom formats.
        String text = configManager.deathFormat()
                .replace("{player}", event.getPlayer().getName())
                .replace("{deathMessage}", deathMessage);
        postAnnouncement(event.getPlayer(), configManager.deathsChannelId(), text, configManager.deathEmbedColor());
    }
}
