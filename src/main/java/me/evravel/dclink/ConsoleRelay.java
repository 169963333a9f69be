package me.evravel.dclink;

import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/**
 * Log4j appender that buffers console lines at or above the configured level and posts them to a
 * Discord channel in batches.
 */
public class ConsoleRelay extends AbstractAppender {

    private final ConfigManager configManager;
    private final DiscordBotManager discordBotManager;
    private final ConcurrentLinkedQueue<String> buffer = new ConcurrentLinkedQueue<>();

    private final Level minLevel;

    private ConsoleRelay(ConfigManager configManager, DiscordBotManager discordBotManager) {
        // The true argument ignores appender exceptions, so a failing relay doesn't break server
        // logging.
        super("DCLinkConsoleRelay", null, null, true, Property.EMPTY_ARRAY);
        this.configManager = configManager;
        this.discordBotManager = discordBotManager;
        // An unrecognised level name falls back to WARN.
        this.minLevel = Level.toLevel(configManager.consoleMinLevel(), Level.WARN);
    }

    // Attaches the relay to the root logger and schedules the periodic async flush.
    public static ConsoleRelay createAndStart(Plugin plugin, ConfigManager configManager, DiscordBotManager discordBotManager) {
        ConsoleRelay relay = new ConsoleRelay(configManager, discordBotManager);
        relay.start();
        Logger rootLogger = (Logger) LogManager.getRootLogger();
        rootLogger.addAppender(relay);

        // At least 1 second, so 0 or negative config still gives 20 ticks; e.g. 5 seconds -> 100
        // ticks.
        final int flushTicks = Math.max(1, configManager.consoleFlushIntervalSeconds()) * 20;
        Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, relay::flush, flushTicks, flushTicks);

        return relay;
    }

    @Override
    public void append(LogEvent event) {
        if (!configManager.consoleChannelEnabled()) return;
        // Log4j's intLevel is lower for more severe levels, so anything numerically above the
        // minimum is less severe and dropped.
        if (event.getLevel().intLevel() > minLevel.intLevel()) return;

        // Never relay our own diagnostics back into the channel - would loop.
        String loggerName = event.getLoggerName();
        // Matching is by substring, so any logger whose name contains these fragments is filtered.
        if (loggerName != null && (loggerName.contains("DCLink") || loggerName.contains("dclink.libs"))) return;

        String message = event.getMessage().getFormattedMessage();
        if (message == null || message.isBlank()) return;
        // Queued rather than sent, because append can run on any logging thread and must not block
        // it.
        buffer.add("[" + event.getLevel() + "] " + message);
    }

    private void flush() {
        if (buffer.isEmpty()) return;

        StringBuilder sb = new StringBuilder("```\n");
        String line;
        int count = 0;
        // Cap both how many lines and how many characters go into one message, to stay under
        // Discord's 2000-char limit. Lines not yet taken from the queue wait for the next flush.
        while (count < 20 && (line = buffer.peek()) != null) {
            // Backticks become quotes so a log line can't close the code block.
            String safe = line.replace("`", "'");
            // A line that would push past 1900 chars stays queued for the next flush; a first line
            // that is too long on its own is cut to fit.
            if (sb.length() + safe.length() > 1900) {
                if (count > 0) break;
                safe = safe.substring(0, 1900 - sb.length());
            }
            buffer.poll();
            sb.append(safe).append("\n");
            count++;
        }
        sb.append("```");
        discordBotManager.sendPlainMessage(configManager.consoleChannelId(), sb.toString());
    }

    // Called from DCLinkPlugin.onDisable() - stops the appender and detaches it from the root logger.
    public void shutdownRelay() {
        stop();
        Logger rootLogger = (Logger) LogManager.getRootLogger();
        rootLogger.removeAppender(this);
    }
}
