/*
 * Wires the plugin together: onEnable builds ConfigManager first, then the link store, code
 * manager and bot manager, then the optional managers that depend on installed plugins or config
 * flags. It registers listeners and command executors, passing the same shared instances into each
 * one. It starts the bot and sync managers in one async task at the end. onDisable undoes this in
 * order: it sends the stop message, detaches the console relay, shuts the bot down and closes the
 * store. The getters expose the instances built in onEnable.
 */
package me.evravel.dclink;

import me.evravel.dclink.placeholder.DCLinkExpansion;
import me.evravel.dclink.skin.AvatarResolver;
import me.evravel.dclink.storage.LinkStore;
import me.evravel.dclink.webhook.WebhookManager;
import me.evravel.dclink.webhook.WebhookRelay;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.config.Configurator;
import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

public class DCLinkPlugin extends JavaPlugin {

    /**
     * roleSyncManager, banSyncManager, watchdogTask and consoleRelay stay null when their feature
     * is off, so code that reads them must check for null.
     */
    private ConfigManager configManager;
    private LinkStore linkStore;
    private LinkCodeManager linkCodeManager;
    private DiscordBotManager discordBotManager;
    private JoinQuitSuppressionListener joinQuitListener;
    private ChatBridgeListener chatBridgeListener;
    private RoleSyncManager roleSyncManager;
    private NicknameSyncManager nicknameSyncManager;
    private BanSyncManager banSyncManager;
    private WatchdogTask watchdogTask;
    private ConsoleRelay consoleRelay;

    @Override
    public void onEnable() {
        // Quiet the shaded JDA library's logging down to warnings.
        Configurator.setLevel("me.evravel.dclink.libs.jda", Level.WARN);

        // Order matters - anything below that reads config.yml needs ConfigManager up first.
        this.configManager = new ConfigManager(this);
        this.linkStore = new LinkStore(getDataFolder(), getLogger());
        this.linkCodeManager = new LinkCodeManager(configManager);
        // Built here but not started; start() runs in the async task at the end of onEnable, after
        // the listeners below are added.
        this.discordBotManager = new DiscordBotManager(this, configManager, linkCodeManager, linkStore);

        // Role sync needs LuckPerms; warn if it's enabled in config without it.
        if (Bukkit.getPluginManager().getPlugin("LuckPerms") != null) {
            // Also handed to ConnectCommand and DCLinkAdminCommand below; when LuckPerms is
            // missing they get null, which is why both check for it.
            roleSyncManager = new RoleSyncManager(this, configManager, linkStore, discordBotManager);
            discordBotManager.setRoleSyncManager(roleSyncManager);
        } else if (configManager.roleSyncEnabled()) {
            getLogger().warning("RoleSync is enabled in config.yml but LuckPerms isn't installed - role sync will be inactive.");
        }

        if (configManager.linkEventsChannelEnabled() && configManager.linkChannelId().isEmpty()) {
            getLogger().warning("LinkEventsEnabled is true, but no channel ID resolves for it - set a \"link\" or \"global\" entry in the Channels map in config.yml, or link/unlink events won't post anywhere.");
        }

        // Needs to exist before ConnectCommand, which is handed it below.
        nicknameSyncManager = new NicknameSyncManager(this, configManager, linkStore, discordBotManager);
        // Registered as a listener now, while its start() waits for the async task with the bot.
        getServer().getPluginManager().registerEvents(nicknameSyncManager, this);

        // Ban sync only runs when at least one direction is enabled.
        if (configManager.banSyncMinecraftToDiscord() || configManager.banSyncDiscordToMinecraft()) {
            banSyncManager = new BanSyncManager(this, configManager, linkStore, discordBotManager);
            getServer().getPluginManager().registerEvents(banSyncManager, this);
            // Ban sync listens on both sides: Bukkit events here and JDA events through the bot
            // manager, added before the bot starts.
            discordBotManager.addJdaListener(banSyncManager);
            banSyncManager.start();
        }

        // Always registered.
        joinQuitListener = new JoinQuitSuppressionListener(this, configManager, linkStore);
        // The same instance is given to ConnectCommand, which lifts a player's silence and
        // broadcasts the held join once they link.
        getServer().getPluginManager().registerEvents(joinQuitListener, this);

        // Linking gate only when enabled in config.
        if (configManager.linkingGateEnabled()) {
            getServer().getPluginManager().registerEvents(new LinkingGateListener(configManager, linkStore, linkCodeManager, discordBotManager), this);
        }

        // Webhook plumbing shared by the chat bridge and the announce listener.
        WebhookRelay webhookRelay = new WebhookRelay(getLogger());
        WebhookManager webhookManager = new WebhookManager(getLogger());
        AvatarResolver avatarResolver = new AvatarResolver();
        // One announcer shared by the chat bridge and AnnounceListener, so both send through the
        // same webhook manager and relay.
        WebhookAnnouncer announcer = new WebhookAnnouncer(discordBotManager, webhookManager, webhookRelay, avatarResolver);
        chatBridgeListener = new ChatBridgeListener(configManager, discordBotManager, announcer);
        getServer().getPluginManager().registerEvents(chatBridgeListener, this);

        getServer().getPluginManager().registerEvents(new AnnounceListener(configManager, announcer), this);

        // Optional server-health watchdog.
        if (configManager.watchdogEnabled()) {
            watchdogTask = new WatchdogTask(this, configManager, discordBotManager);
            watchdogTask.start();
        }

        // Console relay - opt-in.
        if (configManager.consoleChannelEnabled()) {
            // Kept in a field so onDisable can detach the appender from the root logger.
            consoleRelay = ConsoleRelay.createAndStart(this, configManager, discordBotManager);
        }

        // Command handlers.
        getCommand("connect").setExecutor(new ConnectCommand(this, configManager, linkCodeManager, discordBotManager, joinQuitListener, linkStore, roleSyncManager, nicknameSyncManager));
        getCommand("postlinkembed").setExecutor(new PostLinkEmbedCommand(this, configManager, discordBotManager));
        getCommand("wdclink").setExecutor(new DCLinkAdminCommand(this, configManager, linkStore, roleSyncManager, discordBotManager));

        // PlaceholderAPI expansion - only if PAPI is installed.
        if (Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null) {
            // Passed as method references, so each placeholder request reads the bot manager's
            // current JDA and not a value taken here, before the bot has started.
            new DCLinkExpansion(linkStore, discordBotManager::getJda, discordBotManager::isBoosting).register();
        }

        // Start the bot and the sync managers off the main thread, then announce the server start.
        new BukkitRunnable() {
            @Override
            public void run() {
                // Runs in an async task, so however long start() takes, the main thread isn't held
                // during enable.
                discordBotManager.start();
                if (roleSyncManager != null) roleSyncManager.start();
                nicknameSyncManager.start();
                if (configManager.serverStartStopEnabled()) {
                    // Sent after start() in the same task, so the start message follows the bot's
                    // startup.
                    discordBotManager.sendPlainMessage(configManager.serverStartStopChannelId(), configManager.serverStartMessage());
                }
            }
        }.runTaskAsynchronously(this);
    }

    @Override
    public void onDisable() {
        // Blocking send, so the stop message goes out before the bot is shut down below.
        if (discordBotManager != null && configManager != null && configManager.serverStartStopEnabled()) {
            // Null checks cover a shutdown where onEnable stopped before assigning these fields.
            discordBotManager.sendPlainMessageBlocking(configManager.serverStartStopChannelId(), configManager.serverStopMessage());
        }

        if (consoleRelay != null) {
            // Detached before the bot shuts down, so server log lines are no longer buffered for a
            // bot that is going away.
            consoleRelay.shutdownRelay();
        }
        if (discordBotManager != null) {
            discordBotManager.shutdown();
        }
        if (linkStore != null) {
            // Closed last, after the relay and bot are stopped.
            linkStore.close();
        }
    }

    public ChatBridgeListener getChatBridgeListener() {
        return chatBridgeListener;
    }

    public ConfigManager getConfigManager() {
        return configManager;
    }

    public LinkStore getLinkStore() {
        return linkStore;
    }

    public DiscordBotManager getDiscordBotManager() {
        return discordBotManager;
    }
}
