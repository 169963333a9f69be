package me.evravel.dclink;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public class WatchdogTask {

    private final Plugin plugin;
    private final ConfigManager configManager;
    private final DiscordBotManager discordBotManager;

    // Written by the main-thread heartbeat, read by the check thread
    private final AtomicLong lastHeartbeatAt = new AtomicLong(System.currentTimeMillis());
    /**
     * Only touched from the check, which its single thread runs one at a time.
     */
    private boolean currentlyAlerting = false;
    private int alertsSentThisIncident = 0;

    public WatchdogTask(Plugin plugin, ConfigManager configManager, DiscordBotManager discordBotManager) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.discordBotManager = discordBotManager;
    }

    public void start() {
        if (!configManager.watchdogEnabled()) {
            return;
        }

        // Heartbeat runs on the main thread itself - if the main thread is hung, this stops firing
        Bukkit.getScheduler().runTaskTimer(plugin, () -> lastHeartbeatAt.set(System.currentTimeMillis()), 20L, 20L);

        // Check runs on its own thread, so it can still see the heartbeat go stale; the server's
        // async tasks are handed on by the main thread's tick and would stop with it. The thread
        // ends at the first check after the plugin is disabled.
        ScheduledExecutorService checker = Executors.newSingleThreadScheduledExecutor();
        checker.scheduleAtFixedRate(() -> {
            if (plugin.isEnabled()) check(); else checker.shutdown();
        }, 1L, 1L, TimeUnit.SECONDS);
    }

    private void check() {
        // Whole seconds rounded down, e.g. 29,900 ms counts as 29.
        long secondsSinceHeartbeat = (System.currentTimeMillis() - lastHeartbeatAt.get()) / 1000L;
        int timeout = configManager.watchdogTimeoutSeconds();
        String channelId = configManager.watchdogChannelId();

        if (secondsSinceHeartbeat >= timeout) {
            // A new incident resets the alert count, so each hang sends up to watchdogMessageCount
            // alerts, one per second.
            if (!currentlyAlerting) {
                currentlyAlerting = true;
                alertsSentThisIncident = 0;
            }
            if (alertsSentThisIncident < configManager.watchdogMessageCount()) {
                discordBotManager.sendPlainMessage(channelId,
                        String.format("⚠️ Server hasn't ticked in **%ds** (timeout: %ds) - it may be hung.",
                                secondsSinceHeartbeat, timeout));
                alertsSentThisIncident++;
            }
        } else if (currentlyAlerting) {
            // The recovery notice is sent once, when the heartbeat is fresh again after an
            // alerting spell.
            discordBotManager.sendPlainMessage(channelId, "✅ Server is ticking normally again.");
            currentlyAlerting = false;
        }
    }

}
