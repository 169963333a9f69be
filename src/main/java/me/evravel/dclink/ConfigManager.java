package me.evravel.dclink;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Thin accessor over config.yml (plumbing/settings) and messages.yml (all user-facing
 * text).
 */
public class ConfigManager {

    private final DCLinkPlugin plugin;
    private FileConfiguration config;
    private FileConfiguration messages;

    public ConfigManager(DCLinkPlugin plugin) {
        this.plugin = plugin;
        reload();
    }

    public void reload() {
        // saveDefaultConfig runs before reloadConfig, so a fresh install reads the bundled
        // config.yml instead of an empty one.
        plugin.saveDefaultConfig();
        plugin.reloadConfig();
        this.config = plugin.getConfig();

        File messagesFile = new File(plugin.getDataFolder(), "messages.yml");
        if (!messagesFile.exists()) {
            plugin.saveResource("messages.yml", false);
        }
        // If the user's file fails to parse, an empty configuration is loaded, and every key then
        // comes from the bundled defaults attached below.
        this.messages = YamlConfiguration.loadConfiguration(messagesFile);

        // Merge bundled defaults in so a user's older-format messages.yml never
        // produces a "missing key" fallback for a newly added key - existing
        // wording always wins, new keys just get their default.
        InputStream defaultStream = plugin.getResource("messages.yml");
        if (defaultStream != null) {
            YamlConfiguration defaults = YamlConfiguration.loadConfiguration(
                    new InputStreamReader(defaultStream, StandardCharsets.UTF_8));
            messages.setDefaults(defaults);
        }
    }

    // --- config.yml accessors ---

    public FileConfiguration config() {
        return config;
    }

    public String botToken() {
        // Trimmed defensively in case the configured value is padded with
        // whitespace or a newline.
        String token = config.getString("BotToken", "");
        // A key that is present but null would give null, so it is turned into "" here. Callers
        // can then test for an empty string only.
        return token == null ? "" : token.trim();
    }

    public String guildId() {
        return config.getString("GuildId", "");
    }

    /**
     * Default embed colour. Stored as a 6-digit hex string in config.yml for
     * readability, parsed to an int RGB here.
     */
    public int embedColor() {
        return hexColor("EmbedColor", "5865F2");
    }

    /**
     * Master switch for AnnounceListener's join/leave/advancement/death
     * announcements - when false, these are posted as a plain webhook
     * message instead of an embed.
     */
    public boolean announcementsUseEmbeds() {
        return config.getBoolean("AnnouncementsUseEmbeds", true);
    }

    /** Embed colour for join announcements - green by default. */
    public int joinEmbedColor() {
        return hexColor("JoinEmbedColor", "57F287");
    }

    /** Embed colour for leave/quit announcements - red by default. */
    public int leaveEmbedColor() {
        return hexColor("LeaveEmbedColor", "ED4245");
    }

    /** Embed colour for death announcements - dark red by default. */
    public int deathEmbedColor() {
        return hexColor("DeathEmbedColor", "992D22");
    }

    /** Embed colour for advancement announcements - yellow by default. */
    public int advancementEmbedColor() {
        return hexColor("AdvancementEmbedColor", "FEE75C");
    }

    private int hexColor(String key, String defaultHex) {
        String raw = config.getString(key, defaultHex);
        try {
            // Parsing is in base 16 with no "#" or "0x" prefix, so "5865F2" gives 0x5865F2 =
            // 5793266. A value such as "#5865F2" fails and falls back to the default.
            int parsed = Integer.parseInt(raw, 16);
            // The lower bound matters because parseInt accepts a sign: "-1" parses to -1. The
            // upper bound rejects values longer than 6 digits, such as "1000000".
            if (parsed < 0x000000 || parsed > 0xFFFFFF) {
                throw new NumberFormatException("out of range");
            }
            return parsed;
        } catch (NumberFormatException e) {
            plugin.getLogger().warning("Invalid " + key + " '" + raw + "' in config.yml (expected a hex value like \"5865F2\") - falling back to " + defaultHex + ".");
            // Default hex strings are constants in this class and always parse, so this fallback
            // cannot throw.
            return Integer.parseInt(defaultHex, 16);
        }
    }

    // Optional - OFF by default. When on, server start/stop messages are
    // posted to the "server" channel.
    public boolean serverStartStopEnabled() {
        return config.getBoolean("ServerStartStopEnabled", false);
    }

    public String serverStartStopChannelId() {
        return channelFor("server");
    }

    public String serverStartMessage() {
        return config.getString("ServerStartMessage", "\uD83D\uDFE2 Server has started.");
    }

    public String serverStopMessage() {
        return config.getString("ServerStopMessage", "\uD83D\uDD34 Server is shutting down.");
    }

    // --- Channels map (tag -> channel ID) ---
    // Routes each event type to a dedicated Discord channel. A tag with no entry
    // (or an empty one) falls back to "global", so multiple tags can share one
    // channel simply by pointing them at the same ID.

    private Map<String, Object> channelsMap() {
        // A missing Channels section gives an empty immutable map, so every tag then resolves to
        // "".
        if (config.getConfigurationSection("Channels") == null) return Map.of();
        return config.getConfigurationSection("Channels").getValues(false);
    }

    /**
     * Resolves a channel tag to its configured Discord channel ID: the tag's own
     * entry if set, else the global fallback, else an empty string.
     */
    public String channelFor(String type) {
        Map<String, Object> channels = channelsMap();
        Object specific = channels.get(type);
        // Values are turned into strings with String.valueOf. A number-typed ID in YAML therefore
        // becomes its decimal text, and large IDs lose precision unless they are quoted.
        if (specific != null && !String.valueOf(specific).isEmpty()) {
            return String.valueOf(specific);
        }
        Object global = channels.get("global");
        // A global entry that is set but empty returns "", the same result as when global is
        // absent.
        return global != null ? String.valueOf(global) : "";
    }

    // Server-logging channel.
    public String consoleChannelId() {
        return config.getString("ConsoleChannelId", "");
    }

    // --- Channel enable toggles ---
    // Every logging channel ships disabled, so a fresh install posts nothing
    // it wasn't explicitly asked to.

    public boolean joinQuitChannelEnabled() { return config.getBoolean("JoinQuitEnabled", false); }
    public String joinChannelId() { return channelFor("join"); }
    public String leaveChannelId() { return channelFor("leave"); }

    public boolean advancementsChannelEnabled() { return config.getBoolean("AdvancementsEnabled", false); }
    public String advancementsChannelId() { return channelFor("awards"); }

    public boolean deathsChannelEnabled() { return config.getBoolean("DeathsEnabled", false); }
    public String deathsChannelId() { return channelFor("deaths"); }

    public boolean watchdogEnabled() { return config.getBoolean("WatchdogEnabled", false); }
    public String watchdogChannelId() { return channelFor("watchdog"); }

    public boolean consoleChannelEnabled() { return config.getBoolean("ConsoleEnabled", false); }

    public boolean linkEventsChannelEnabled() { return config.getBoolean("LinkEventsEnabled", false); }
    public String linkChannelId() { return channelFor("link"); }

    // --- messages.yml ---

    private String rawMessage(String path) {
        // A YAML list is the multi-line form: its entries are joined with '\n'.
        // A plain string still works unchanged.
        if (messages.isList(path)) {
            // A list such as ["a", "b"] becomes "a\nb".
            return String.join("\n", messages.getStringList(path));
        }
        return messages.getString(path);
    }

    /** Formats a messages.yml template with {key} placeholder substitution. */
    private String format(String template, Map<String, Object> vars) {
        if (template == null) return null;
        String result = template;
        if (vars != null) {
            for (Map.Entry<String, Object> entry : vars.entrySet()) {
                // Placeholders are replaced in map iteration order. A value that contains another
                // "{key}" may be substituted again, depending on that order.
                result = result.replace("{" + entry.getKey() + "}", String.valueOf(entry.getValue()));
            }
        }
        return result;
    }

    /** Every Discord-bound message lives under the "Discord.*" tree of messages.yml. */
    public String discordMessage(String key, Map<String, Object> vars) {
        String template = rawMessage("Discord." + key);
        if (template == null) {
            plugin.getLogger().warning("Missing messages.yml key: Discord." + key);
            // Returns visible placeholder text rather than null, so callers never get null from
            // this method.
            return "[missing message: " + key + "]";
        }
        return format(template, vars);
    }

    public String discordMessage(String key) {
        return discordMessage(key, null);
    }

    // Any tag-like substring makes a template be parsed as MiniMessage instead
    // of legacy &-codes.
    private static final Pattern MINIMESSAGE_TAG_PATTERN = Pattern.compile("<[a-zA-Z_#][^<>]*>");

    /**
     * Formats a "Minecraft.*" messages.yml template into a Component, picking
     * MiniMessage or legacy-& parsing per the template's own contents: tags
     * present -> MiniMessage; no tag -> legacyAmpersand().
     */
    public Component minecraftComponent(String key, Map<String, Object> vars) {
        String template = rawMessage("Minecraft." + key);
        if (template == null) {
            plugin.getLogger().warning("Missing messages.yml key: Minecraft." + key);
            return Component.text("[missing message: " + key + "]");
        }
        String formatted = format(template, vars);
        // Detection runs on the text after substitution, so placeholder values can trigger
        // MiniMessage parsing.
        if (MINIMESSAGE_TAG_PATTERN.matcher(formatted).find()) {
            return MiniMessage.miniMessage().deserialize(formatted);
        }
        return LegacyComponentSerializer.legacyAmpersand().deserialize(formatted);
    }

    public Component minecraftComponent(String key) {
        return minecraftComponent(key, null);
    }

    /**
     * Parses an arbitrary (non-messages.yml-keyed) template string - used for
     * config.yml-backed formats like ChatBridgeDiscordToMinecraftFormat - through
     * the same legacy/MiniMessage auto-detection as minecraftComponent.
     */
    public Component parseMinecraftFormat(String template, Map<String, Object> vars) {
        String formatted = format(template, vars);
        // A null template becomes an empty Component instead of a missing-key placeholder.
        if (formatted == null) formatted = "";
        if (MINIMESSAGE_TAG_PATTERN.matcher(formatted).find()) {
            return MiniMessage.miniMessage().deserialize(formatted);
        }
        return LegacyComponentSerializer.legacyAmpersand().deserialize(formatted);
    }

    public boolean chatBridgeEnabled() { return config.getBoolean("ChatBridgeEnabled", false); }
    /**
     * Chat-bridge messages always go to the "global" tag. No dedicated tag exists for chat.
     */
    public String chatBridgeChannelId() { return channelFor("global"); }
    public String minecraftToDiscordFormat() {
        return config.getString("ChatBridgeMinecraftToDiscordFormat", "**{player}**: {message}");
    }
    public String discordToMinecraftFormat() {
        return config.getString("ChatBridgeDiscordToMinecraftFormat", "<blue>[Discord]</blue> <white>{name}</white><gray>: </gray><white>{message}</white>");
    }
    public boolean chatBridgeUseWebhook() { return config.getBoolean("ChatBridgeUseWebhook", false); }

    public boolean boosterDetectionEnabled() { return config.getBoolean("BoosterDetectionEnabled", true); }

    // Group->role sync between in-game groups and Discord roles.
    public boolean roleSyncEnabled() { return config.getBoolean("RoleSyncEnabled", false); }

    // How often role membership is re-synced, in minutes.
    public int roleSyncIntervalMinutes() { return config.getInt("RoleSyncIntervalMinutes", 10); }

    /**
     * The RoleSyncGroupToRole map - {@code group: discordRoleId}.
     */
    public Map<String, Object> roleSyncMappings() {
        if (config.getConfigurationSection("RoleSyncGroupToRole") == null) return Map.of();
        return config.getConfigurationSection("RoleSyncGroupToRole").getValues(false);
    }

    public String joinFormat() { return config.getString("JoinFormat", "**{player}** joined the server"); }
    public String quitFormat() { return config.getString("QuitFormat", "**{player}** left the server"); }
    public String advancementFormat() { return config.getString("AdvancementFormat", "**{player}** has made the advancement **{advancement}**"); }
    public String deathFormat() { return config.getString("DeathFormat", "☠️ {deathMessage}"); }

    /**
     * The value is clamped to at least 10 seconds; a configured 5 becomes 10.
     */
    public int watchdogTimeoutSeconds() { return Math.max(10, config.getInt("WatchdogTimeoutSeconds", 30)); }
    public int watchdogMessageCount() { return Math.max(1, config.getInt("WatchdogMessageCount", 3)); }

    public String consoleMinLevel() { return config.getString("ConsoleMinLevel", "WARN"); }
    public int consoleFlushIntervalSeconds() { return config.getInt("ConsoleFlushIntervalSeconds", 5); }

    public String linkedFormat() { return config.getString("LinkedFormat", "✅ **{player}** linked to <@{discordId}>"); }
    public String unlinkedFormat() { return config.getString("UnlinkedFormat", "❌ **{player}** unlinked their Discord account"); }
    public int linkedEmbedColor() { return hexColor("LinkedEmbedColor", "57F287"); }
    public int unlinkedEmbedColor() { return hexColor("UnlinkedEmbedColor", "ED4245"); }
    public String linkRequestChannelId() { return config.getString("LinkRequestChannelId", ""); }

    public boolean nicknameSyncEnabled() { return config.getBoolean("NicknameSyncEnabled", false); }
    /**
     * The value is clamped to at least 1 minute, so 0 or a negative setting cannot create a
     * zero-period schedule.
     */
    public int nicknameSyncCycleMinutes() { return Math.max(1, config.getInt("NicknameSyncCycleMinutes", 3)); }
    public String nicknameSyncFormat() { return config.getString("NicknameSyncFormat", "%username%"); }

    public boolean banSyncMinecraftToDiscord() { return config.getBoolean("BanSyncMinecraftToDiscord", false); }
    public boolean banSyncDiscordToMinecraft() { return config.getBoolean("BanSyncDiscordToMinecraft", false); }
    public String banSyncDiscordToMinecraftReason() {
        return config.getString("BanSyncDiscordToMinecraftReason", "&cYou have been banned until further notice because you were banned on our Discord server.");
    }

    // --- Linking gate ---

    public boolean linkingGateEnabled() { return config.getBoolean("LinkingGateEnabled", false); }
    public String linkingGateRequiredRoleId() { return config.getString("LinkingGateRequiredRoleId", ""); }
    public List<String> linkingGateBypassNames() { return config.getStringList("LinkingGateBypassNames"); }
    /**
     * This defaults to true, unlike the other gate options, so whitelisted players bypass the gate
     * unless it is turned off.
     */
    public boolean linkingGateWhitelistBypasses() { return config.getBoolean("LinkingGateWhitelistedPlayersBypass", true); }
    public String linkingGateNotLinkedMessage() {
        return config.getString("LinkingGateNotLinkedMessage", "&7You must link your &9Discord&7 account to play.\n\n&7Send a DM to &b{BOT}&7 containing just &b{CODE}&7 to link your account.");
    }
    public String linkingGateNotSubscriberMessage() {
        return config.getString("LinkingGateNotSubscriberMessage", "&cYou're linked, but you don't have the required Discord role to play yet.");
    }
    public String linkingGateStartingMessage() {
        return config.getString("LinkingGateStartingMessage", "&cStill connecting to Discord to check your link status - try again in a minute.");
    }
    public String linkingGateInviteLink() { return config.getString("LinkingGateInviteLink", ""); }
}
