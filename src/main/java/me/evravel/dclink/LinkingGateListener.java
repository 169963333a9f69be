/*
 * Keeps players off the server unless their account is linked to Discord and, if configured, they
 * hold a required Discord role. On each async pre-login it skips disabled gating, earlier denials,
 * bypass names and whitelisted players, then needs a connected bot. An unlinked player is denied
 * with a fresh verification code from LinkCodeManager in the kick message. A linked player is let
 * in unless a role is required, in which case their guild member is fetched and checked. Any
 * failure to reach Discord denies with the starting message rather than letting the player in.
 */
package me.evravel.dclink;

import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.entities.Guild;
import net.dv8tion.jda.api.entities.Member;
import me.evravel.dclink.storage.LinkStore;

import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;

public class LinkingGateListener implements Listener {

    private final ConfigManager configManager;
    private final LinkStore linkStore;
    private final LinkCodeManager linkCodeManager;
    private final DiscordBotManager discordBotManager;

    public LinkingGateListener(ConfigManager configManager, LinkStore linkStore, LinkCodeManager linkCodeManager,
            DiscordBotManager discordBotManager) {
        this.configManager = configManager;
        this.linkStore = linkStore;
        this.linkCodeManager = linkCodeManager;
        this.discordBotManager = discordBotManager;
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onPreLogin(AsyncPlayerPreLoginEvent event) {
        if (!configManager.linkingGateEnabled()) {
            return;
        }
        // Don't override an earlier decision to deny
        if (event.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) {
            return;
        }

        String name = event.getName();
        UUID uuid = event.getUniqueId();

        // Bypass by name
        boolean nameBypassed = configManager.linkingGateBypassNames().stream()
                .anyMatch(n -> n.equalsIgnoreCase(name));
        if (nameBypassed) {
            return;
        }

        // Bypass by whitelist
        if (configManager.linkingGateWhitelistBypasses() && Bukkit.getServer().hasWhitelist()
                && Bukkit.getOfflinePlayer(uuid).isWhitelisted()) {
            return;
        }

        JDA jda = discordBotManager.getJda();
        // Both later paths need a live bot: the not-linked message uses the bot's own name, and
        // the role check needs the guild, so a missing or still-connecting bot denies everyone not
        // bypassed.
        if (jda == null || jda.getStatus() != JDA.Status.CONNECTED) {
            deny(event, configManager.linkingGateStartingMessage());
            return;
        }

        String discordId = linkStore.getDiscordId(uuid);

        // Not linked
        if (discordId == null) {
            // Each denied join issues a new code, and earlier codes for the same player stay valid
            // until their own expiry. The code, bot name and invite link fill the {CODE}, {BOT}
            // and {INVITE} placeholders.
            String code = linkCodeManager.issueVerificationCode(uuid, name);
            String message = configManager.linkingGateNotLinkedMessage()
                    .replace("{BOT}", jda.getSelfUser().getName())
                    .replace("{CODE}", code)
                    .replace("{INVITE}", configManager.linkingGateInviteLink());
            deny(event, message);
            return;
        }

        // Linked - check the subscriber role if one is configured
        String requiredRoleId = configManager.linkingGateRequiredRoleId();
        // An empty role ID means no role requirement.
        if (requiredRoleId.isEmpty()) {
            // No subscriber-role requirement - a linked user is allowed through
            return;
        }

        Guild guild = jda.getGuildById(configManager.guildId());
        if (guild == null) {
            deny(event, configManager.linkingGateStartingMessage());
            return;
        }

        try {
            // Blocks this pre-login thread for up to five seconds, which works because the event
            // runs off the main thread.
            Member member = guild.retrieveMemberById(discordId).submit().get(5, TimeUnit.SECONDS);
            boolean hasRole = member.getRoles().stream().anyMatch(r -> r.getId().equals(requiredRoleId));
            if (!hasRole) {
                deny(event, configManager.linkingGateNotSubscriberMessage());
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the event's thread still sees the interruption, and
            // still denies.
            Thread.currentThread().interrupt();
            deny(event, configManager.linkingGateStartingMessage());
        } catch (ExecutionException | TimeoutException e) {
            // A failed lookup or one slower than five seconds is treated like a bot that isn't
            // ready, so the player cannot get in unchecked.
            deny(event, configManager.linkingGateStartingMessage());
        }
    }

    /**
     * The message is parsed with '&' colour codes, so "&cNot linked" shows as red text.
     */
    private void deny(AsyncPlayerPreLoginEvent event, String legacyMessage) {
        event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_OTHER,
                LegacyComponentSerializer.legacyAmpersand().deserialize(legacyMessage));
    }

}
