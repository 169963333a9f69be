package me.evravel.dclink;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Logger;

import net.dv8tion.jda.api.EmbedBuilder;
import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.JDABuilder;
import net.dv8tion.jda.api.components.actionrow.ActionRow;
import net.dv8tion.jda.api.components.buttons.Button;
import net.dv8tion.jda.api.entities.Guild;
import net.dv8tion.jda.api.entities.Member;
import net.dv8tion.jda.api.entities.Message;
import net.dv8tion.jda.api.entities.channel.ChannelType;
import net.dv8tion.jda.api.entities.channel.concrete.TextChannel;
import net.dv8tion.jda.api.events.guild.member.GuildMemberRoleAddEvent;
import net.dv8tion.jda.api.events.guild.member.GuildMemberRoleRemoveEvent;
import net.dv8tion.jda.api.events.guild.member.update.GuildMemberUpdateBoostTimeEvent;
import net.dv8tion.jda.api.events.interaction.command.SlashCommandInteractionEvent;
import net.dv8tion.jda.api.events.interaction.component.ButtonInteractionEvent;
import net.dv8tion.jda.api.events.message.MessageReceivedEvent;
import net.dv8tion.jda.api.hooks.ListenerAdapter;
import net.dv8tion.jda.api.interactions.InteractionHook;
import net.dv8tion.jda.api.interactions.commands.build.Commands;
import net.dv8tion.jda.api.interactions.commands.build.SlashCommandData;
import net.dv8tion.jda.api.requests.GatewayIntent;
import net.dv8tion.jda.api.requests.RestConfig;
import net.dv8tion.jda.api.utils.ConcurrentSessionController;
import net.dv8tion.jda.api.utils.data.DataObject;
import me.evravel.dclink.storage.LinkStore;

import org.bukkit.Bukkit;

/**
 * Owns the JDA instance, registers the /link slash command, handles the
 * button + command interactions that issue a link code, accepts verification
 * codes sent by DM (linking gate), relays bridge-channel chat to Minecraft and
 * posts messages/embeds to Discord channels.
 */
public class DiscordBotManager extends ListenerAdapter {

    /**
     * Fields are assigned once in the constructor, except jda (set in start) and roleSyncManager
     * (set through its setter); both stay null until then and every use checks for null.
     */
    private final DCLinkPlugin plugin;
    private final ConfigManager configManager;
    private final LinkCodeManager linkCodeManager;
    private final LinkStore linkStore;
    private final Logger logger;
    private JDA jda;
    /**
     * Every handler that touches this checks it for null, so role events before the setter call
     * are simply dropped.
     */
    private RoleSyncManager roleSyncManager; // set after construction
    // Extra JDA listeners added after construction so they're registered
    // on the same JDA session along with this class.
    private final List<Object> extraJdaListeners = new ArrayList<>();

    public DiscordBotManager(DCLinkPlugin plugin, ConfigManager configManager,
                             LinkCodeManager linkCodeManager, LinkStore linkStore) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.linkCodeManager = linkCodeManager;
        this.linkStore = linkStore;
        this.logger = plugin.getLogger();
    }

    public void setRoleSyncManager(RoleSyncManager roleSyncManager) {
        this.roleSyncManager = roleSyncManager;
    }

    /** Register an extra JDA event listener before start() is called. */
    public void addJdaListener(Object listener) {
        // Only listeners added before start() reach JDA, because the loop in start() copies this
        // list once into the builder and never looks at it again.
        extraJdaListeners.add(listener);
    }

    // -------------------------------------------------------------------------
    // Config accessors.
    // -------------------------------------------------------------------------
    private String buttonId() {
        // The same ID is used for the posted button and for matching clicks, so changing it in the
        // config makes buttons posted earlier stop responding.
        return configManager.config().getString("ButtonId", "dclink_getcode");
    }

    private String linkRequestChannelId() {
        return configManager.linkRequestChannelId();
    }

    private boolean autoDeleteEnabled() {
        return configManager.config().getBoolean("AutoDeleteEnabled", true);
    }

    private int replySeconds() {
        // Used for both cooldown and code replies; 0 or a negative value keeps them, since
        // scheduleDelete skips non-positive delays.
        return configManager.config().getInt("AutoDeleteButtonReplySeconds", 15);
    }

    private String discordApiUrl() {
        // Empty means Discord's own address.
        return configManager.config().getString("DiscordApiUrl", "");
    }

    // -------------------------------------------------------------------------

    /** Exposed so other components can query guild state directly. */
    public JDA getJda() {
        return jda;
    }

    public void start() {
        String token = configManager.botToken();
        // With no token, jda stays null, and every public send method and isBoosting then returns
        // early.
        if (token.isEmpty()) {
            logger.severe("No BotToken set in config.yml - the Discord side won't start. "
                    + "Create a bot application at https://discord.com/developers/applications, "
                    + "invite it to your server, and paste its token into config.yml.");
            return;
        }

        // Intents needed depend on which opt-in features are enabled - request
        // them once so every component that needs a given event gets it.
        EnumSet<GatewayIntent> intents = EnumSet.noneOf(GatewayIntent.class);
        // MESSAGE_CONTENT may be added by both this block and the linking-gate block; the EnumSet
        // keeps just one copy.
        if (configManager.chatBridgeEnabled()) {
            intents.add(GatewayIntent.GUILD_MESSAGES);
            intents.add(GatewayIntent.MESSAGE_CONTENT);
        }
        if (configManager.roleSyncEnabled() || configManager.boosterDetectionEnabled()) {
            // GUILD_MEMBERS is a privileged intent (you must also enable
            // "Server Members Intent" on the bot's page in the Developer Portal).
            intents.add(GatewayIntent.GUILD_MEMBERS);
        }
        if (configManager.linkingGateEnabled()) {
            // Needed to receive the verification-code DMs players send to complete their link.
            intents.add(GatewayIntent.DIRECT_MESSAGES);
            intents.add(GatewayIntent.MESSAGE_CONTENT);
        }
        if (configManager.banSyncDiscordToMinecraft()) {
            // Needed to receive ban events on the Discord -> Minecraft ban-sync leg.
            intents.add(GatewayIntent.GUILD_MODERATION);
        }

        try {
            // create caches and chunks the guild's members exactly when GUILD_MEMBERS is requested (role
            // sync or booster detection), so getMemberById in isBoosting and the member update events see
            // them; without that intent, members are cached as JDA does by default.
            JDABuilder builder = JDABuilder.create(token, intents).addEventListeners(this);
            for (Object listener : extraJdaListeners) {
                builder.addEventListeners(listener);
            }
            String apiUrl = discordApiUrl();
            if (!apiUrl.isEmpty()) {
                builder.setRestConfig(new RestConfig().setBaseUrl(apiUrl));
                // JDA has Discord's gateway address built in, so it is asked of the same API instead.
                builder.setSessionController(new ConcurrentSessionController() {
                    @Override
                    public String getGateway() {
                        try (InputStream in = URI.create(apiUrl + (apiUrl.endsWith("/") ? "" : "/") + "gateway").toURL().openStream()) {
                            return DataObject.fromJson(in).getString("url");
                        } catch (IOException e) {
                            throw new UncheckedIOException(e);
                        }
                    }
                });
            }
            // If build() or awaitReady() throws, jda may be left set to a session that never
            // became ready; the slash command is then never registered.
            jda = builder.build();
            // Block until the gateway connection is ready before registering commands.
            jda.awaitReady();
            logger.info("Connected to Discord successfully.");
            // This has to come after awaitReady, because getTextChannelById only finds the
            // link-request channel once the guild cache is filled.
            registerSlashCommand();
        } catch (Exception e) {
            logger.severe("Failed to start the Discord bot: " + e
                    + " - if this mentions disallowed/privileged intents, enable SERVER MEMBERS INTENT "
                    + "and/or MESSAGE CONTENT INTENT for this bot in the Discord Developer Portal.");
        }
    }

    public void shutdown() {
        if (jda != null) {
            jda.shutdown();
            // shutdown() is asynchronous - wait up to 10 seconds for it to finish,
            // then force it.
            try {
                // If the 10-second wait runs out, shutdownNow drops pending requests, so a queued
                // message may never be sent.
                if (!jda.awaitShutdown(Duration.ofSeconds(10))) {
                    jda.shutdownNow();
                    jda.awaitShutdown();
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the caller can still see the interruption; the
                // forced shutdown is then skipped.
                Thread.currentThread().interrupt();
            }
        }
    }

    private void registerSlashCommand() {
        SlashCommandData commandData = Commands.slash("link",
                "Get a code to link your Discord account to your Minecraft account");

        // Prefer a guild-scoped registration (appears almost instantly) when a
        // link-request channel is configured and found, falling back to a global
        // registration (which can take up to an hour to propagate) otherwise.
        String channelId = linkRequestChannelId();
        if (!channelId.isEmpty()) {
            TextChannel channel = jda.getTextChannelById(channelId);
            if (channel != null) {
                // Registers in the guild that owns the channel, so the command shows up only in
                // that server.
                channel.getGuild().upsertCommand(commandData).queue(
                        cmd -> logger.info("Registered /link as a guild slash command (should appear within seconds)."),
                        err -> logger.severe("Failed to register the guild /link command: " + err));
                return;
            }
            logger.warning("LinkRequestChannelId is set but that channel wasn't found - "
                    + "registering /link globally instead (can take up to an hour to appear).");
        }

        jda.upsertCommand(commandData).queue(
                cmd -> logger.info("Registered /link as a global slash command (can take up to an hour to appear)."),
                err -> logger.severe("Failed to register the global /link command: " + err));
    }

    /** Builds the cooldown/already-linked message shared by the two interaction handlers. */
    private String cooldownOrAlreadyLinkedMessage(LinkCodeManager.IssueResult result) {
        // Any reason other than "cooldown", including null, is reported as already linked.
        return "cooldown".equals(result.reason)
                ? configManager.discordMessage("Cooldown")
                : configManager.discordMessage("AlreadyLinked");
    }

    /** Schedules deletion of an already-sent message after {@code seconds}, if auto-delete is enabled. */
    private void scheduleDelete(Message message, int seconds) {
        if (autoDeleteEnabled() && seconds > 0) {
            // The failure callback is empty, so deleting a message that was already removed does
            // not log an error.
            message.delete().queueAfter(seconds, TimeUnit.SECONDS, null, err -> {});
        }
    }

    /**
     * Shared core for both the button click and the /link slash command: issues
     * a link code for the user, or explains why it couldn't (cooldown, already
     * linked).
     */
    private void replyWithCodeEphemeral(String discordId, InteractionHook hook) {
        // The linked status is looked up here and passed in, which keeps LinkCodeManager from
        // needing a LinkStore.
        LinkCodeManager.IssueResult result = linkCodeManager.issueLinkCode(discordId, linkStore.isLinked(discordId));

        // A failed result always answers with cooldown or already-linked text; no code is shown.
        if (!result.ok) {
            hook.sendMessage(cooldownOrAlreadyLinkedMessage(result))
                    .queue(sent -> scheduleDelete(sent, replySeconds()));
            return;
        }

        String codeMessage = configManager.discordMessage("CodeMessage", Map.of(
                "code", result.code,
                "expiry", linkCodeManager.codeExpiryMinutes()
        ));
        // The code reply is also auto-deleted, so a user who is slow to read it has to ask for a
        // new one.
        hook.sendMessage(codeMessage).queue(sent -> scheduleDelete(sent, replySeconds()));
    }

    @Override
    public void onButtonInteraction(ButtonInteractionEvent event) {
        // Only the configured button ID is handled; clicks on other components go to other
        // listeners.
        if (!buttonId().equals(event.getComponentId())) {
            return;
        }
        // Never react to a bot.
        if (event.getUser().isBot()) {
            return;
        }

        // The interaction token gives ~3 seconds to respond before it expires;
        // deferring first buys more time, and ephemeral means only the
        // clicker can see the code/cooldown message.
        event.deferReply(true).queue(hook -> replyWithCodeEphemeral(event.getUser().getId(), hook));
    }

    @Override
    public void onSlashCommandInteraction(SlashCommandInteractionEvent event) {
        if (!"link".equals(event.getName())) {
            return;
        }
        // Never react to another bot (including ourselves).
        if (event.getUser().isBot()) {
            return;
        }

        // If a dedicated channel is configured, only accept /link from that
        // channel; elsewhere the user is pointed to the right channel.
        String channelId = linkRequestChannelId();
        // A null channel counts as the wrong channel whenever a link-request channel is set.
        if (!channelId.isEmpty()
                && (event.getChannel() == null || !channelId.equals(event.getChannel().getId()))) {
            String msg = configManager.discordMessage("WrongChannel",
                    Map.of("channel", "<#" + channelId + ">"));
            // This is answered right away without deferring, because no store or code lookup is
            // done first.
            event.reply(msg).setEphemeral(true).queue();
            return;
        }

        event.deferReply(true).queue(hook -> replyWithCodeEphemeral(event.getUser().getId(), hook));
    }

    @Override
    public void onMessageReceived(MessageReceivedEvent event) {
        if (event.getAuthor().isBot()) {
            return;
        }
        // DMs are handled before the bridge check, so verification codes still work when the chat
        // bridge is off.
        if (event.isFromType(ChannelType.PRIVATE)) {
            // DM: may be a verification code completing a pending link.
            handlePossibleVerificationCode(event);
            return;
        }
        // Not a DM - only acts if the feature is on and this came from the configured bridge channel
        if (!configManager.chatBridgeEnabled()) {
            return;
        }
        String channelId = configManager.chatBridgeChannelId();
        // An empty bridge channel ID turns relaying off even when the bridge is enabled.
        if (channelId.isEmpty() || !channelId.equals(event.getChannel().getId())) {
            return;
        }
        // getContentDisplay turns mentions into readable names, so raw IDs are not relayed to
        // players.
        String content = event.getMessage().getContentDisplay();
        if (content.isBlank()) {
            return; // e.g. an image-only or embed-only message with nothing to relay
        }
        // Discord sends this event on the gateway's own thread, not the Bukkit main
        // thread - broadcasting to online players must happen on the main thread.
        final String name = event.getMember() != null
                ? event.getMember().getEffectiveName()
                : event.getAuthor().getName();
        // name and content are captured as finals because the task runs later on the main thread.
        Bukkit.getScheduler().runTask(plugin,
                () -> plugin.getChatBridgeListener().relayDiscordToMinecraft(name, content));
    }

    /**
     * If the linking gate is enabled and a DM matches a pending verification
     * code, the link completes: the Discord ID is tied to the Minecraft UUID,
     * roles are synced and a confirmation is sent back.
     */
    private void handlePossibleVerificationCode(MessageReceivedEvent event) {
        if (!configManager.linkingGateEnabled()) {
            return;
        }
        // Codes are matched after trimming and upper-casing, so " ab12 " finds the code AB12; this
        // assumes issued codes are upper-case.
        String code = event.getMessage().getContentRaw().trim().toUpperCase();
        // Peek, then remove, so a DM that doesn't match never takes away anyone's pending code.
        LinkCodeManager.PendingVerification verification = linkCodeManager.peekVerification(code);
        if (verification == null) {
            return; // not a code we issued - ignore the DM
        }
        linkCodeManager.removeVerification(code);
        // The link is saved under the DM author's ID, so any user who sends a valid code gets
        // linked to that code's UUID.
        linkStore.link(verification.uuid, event.getAuthor().getId());

        // If role sync is not set up, the link is still saved; only the role update is skipped.
        if (roleSyncManager != null) {
            // Apply the newly linked player's group roles on Discord right away.
            roleSyncManager.syncMemberRolesFromGroups(verification.uuid);
        }

        String reply = configManager.discordMessage("LinkedConfirmation",
                Map.of("player", verification.username));
        event.getChannel().sendMessage(reply).queue();
    }

    @Override
    public void onGuildMemberRoleAdd(GuildMemberRoleAddEvent event) {
        if (roleSyncManager == null) {
            return;
        }
        roleSyncManager.onDiscordRolesChanged(event.getMember());
    }

    @Override
    public void onGuildMemberRoleRemove(GuildMemberRoleRemoveEvent event) {
        if (roleSyncManager == null) {
            return;
        }
        roleSyncManager.onDiscordRolesChanged(event.getMember());
    }

    @Override
    public void onGuildMemberUpdateBoostTime(GuildMemberUpdateBoostTimeEvent event) {
        if (!configManager.boosterDetectionEnabled()) {
            return;
        }
        // Log only transitions between boosting and not boosting.
        boolean nowBoosting  = event.getNewTimeBoosted() != null;
        boolean wasBoosting  = event.getOldTimeBoosted() != null;
        if (nowBoosting && !wasBoosting) {
            logger.info(event.getMember().getEffectiveName() + " (" + event.getMember().getId() + ") started boosting the server.");
        } else if (!nowBoosting && wasBoosting) {
            logger.info(event.getMember().getEffectiveName() + " (" + event.getMember().getId() + ") is no longer boosting the server.");
        }
    }

    /** Returns true if the Discord member with this ID is currently boosting the guild. */
    public boolean isBoosting(String discordId) {
        if (jda == null || !configManager.boosterDetectionEnabled()) {
            return false;
        }
        // guildId comes from the config, not from the link-request channel; if it does not match,
        // this always returns false.
        Guild guild = jda.getGuildById(configManager.guildId());
        if (guild == null) {
            return false;
        }
        Member member = guild.getMemberById(discordId);
        // A member missing from the cache counts as not boosting, not as unknown.
        return member != null && member.getTimeBoosted() != null;
    }

    /**
     * Posts a chat-bridge message to the configured channel. Safe to call from
     * the Bukkit main thread - JDA's queue() is thread-safe.
     */
    public void sendChatBridgeMessage(String text) {
        if (jda == null || !configManager.chatBridgeEnabled()) {
            return;
        }
        String channelId = configManager.chatBridgeChannelId();
        if (channelId.isEmpty()) {
            return;
        }
        var channel = jda.getTextChannelById(channelId);
        if (channel == null) {
            return;
        }
        channel.sendMessage(text).queue(
                null,
                err -> logger.warning("Failed to relay chat message to Discord: " + err.getMessage())
        );
    }

    /**
     * Posts a plain text message to an arbitrary channel ID.
     */
    public void sendPlainMessage(String channelId, String text) {
        if (jda == null || channelId == null || channelId.isEmpty()) {
            return;
        }
        var channel = jda.getTextChannelById(channelId);
        if (channel == null) {
            logger.warning("Channel ID " + channelId + " didn't resolve to a text channel the bot can see - check the ID is correct and the bot has been invited to that server/channel.");
            return;
        }
        channel.sendMessage(text).queue(
                null,
                err -> logger.warning("Failed to post to channel " + channelId + ": " + err.getMessage())
        );
    }

    /**
     * Posts an announcement embed styled like an author header - a small
     * avatar with the text beside it - with the given accent color.
     */
    public void postAnnouncementEmbed(String channelId, String avatarUrl, String description, int color) {
        if (jda == null || channelId == null || channelId.isEmpty()) {
            return;
        }
        var channel = jda.getTextChannelById(channelId);
        if (channel == null) {
            logger.warning("Channel ID " + channelId + " didn't resolve to a text channel the bot can see - check the ID is correct and the bot has been invited to that server/channel.");
            return;
        }
        // Markdown formatting can't be rendered inside an embed's author name -
        // strip ** markers so the raw text is shown.
        String authorText = description == null ? "" : description.replace("**", "");
        EmbedBuilder embed = new EmbedBuilder();
        embed.setColor(color); // left-accent bar color
        try {
            // A blank avatar URL becomes null so the header shows text only.
            embed.setAuthor(authorText, null, (avatarUrl == null || avatarUrl.isBlank()) ? null : avatarUrl);
        } catch (IllegalArgumentException e) {
            logger.warning("Invalid avatar URL for announcement embed: " + e.getMessage());
            // The fallback sets the author again, this time with no URL, so a bad avatar never
            // stops the post.
            embed.setAuthor(authorText); // fall back to no avatar
        }

        channel.sendMessageEmbeds(embed.build()).queue(
                null,
                err -> logger.warning("Failed to post announcement embed to channel " + channelId + ": " + err.getMessage())
        );
    }

    /**
     * Blocking version of {@link #sendPlainMessage} - waits up to 5 seconds
     * for Discord to acknowledge the message.
     */
    public void sendPlainMessageBlocking(String channelId, String text) {
        if (jda == null || channelId == null || channelId.isEmpty()) {
            return;
        }
        var channel = jda.getTextChannelById(channelId);
        if (channel == null) {
            return;
        }
        try {
            // This blocks the calling thread for up to 5 seconds; the log text assumes a shutdown
            // caller, whatever the actual caller is.
            channel.sendMessage(text).submit().get(5, TimeUnit.SECONDS);
        } catch (Exception e) {
            logger.warning("Failed to post shutdown announcement to channel " + channelId + ": " + e.getMessage());
        }
    }

    /**
     * Posts the "Get Code" embed with its button to the given channel and
     * reports the outcome through the callbacks.
     */
    public void postEmbed(String channelId, Runnable onSuccess, Consumer<String> onError) {
        if (jda == null) {
            onError.accept("Discord isn't connected.");
            return;
        }
        // Unlike the other senders, this has no null or empty check on channelId; an ID that isn't a
        // number finds no channel, so any failure is reported through onError.
        TextChannel channel;
        try {
            channel = jda.getTextChannelById(channelId);
        } catch (NumberFormatException e) {
            channel = null;
        }
        if (channel == null) {
            // This is a key for the caller to look up, not readable text, unlike the other onError
            // strings.
            onError.accept("channelNotFound");
            return;
        }

        EmbedBuilder embed = new EmbedBuilder();
        embed.setTitle(configManager.discordMessage("EmbedTitle"));
        embed.setColor(configManager.embedColor());
        embed.setDescription(configManager.discordMessage("EmbedDescriptionWithButton"));
        String thumbnailUrl = configManager.config().getString("EmbedThumbnailUrl", "");
        if (!thumbnailUrl.isEmpty()) {
            try { embed.setThumbnail(thumbnailUrl); }
            catch (IllegalArgumentException e) { logger.warning("Invalid EmbedThumbnailUrl in config.yml: " + e.getMessage()); }
        }
        String imageUrl = configManager.config().getString("EmbedImageUrl", "");
        if (!imageUrl.isEmpty()) {
            try { embed.setImage(imageUrl); }
            catch (IllegalArgumentException e) { logger.warning("Invalid EmbedImageUrl in config.yml: " + e.getMessage()); }
        }
        // The button ID must match buttonId() at click time for onButtonInteraction to respond.
        Button button = Button.primary(buttonId(), configManager.discordMessage("ButtonLabel"));

        channel.sendMessageEmbeds(embed.build())
                .setComponents(ActionRow.of(button))
                .queue(
                        msg -> onSuccess.run(),
                        err -> onError.accept(String.valueOf(err.getMessage()))
                );
    }

}
