/*
 * Posts the link-request embed to a Discord channel on command. The channel ID is the first
 * argument or, without one, the configured link-request channel; if neither is set the sender gets
 * the usage message. The post starts on an async task, and postEmbed's success and error callbacks
 * each schedule a main-thread task that messages the sender. The method returns true on every
 * path, so Bukkit never prints its own usage text.
 */
package me.evravel.dclink;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.scheduler.BukkitRunnable;

public class PostLinkEmbedCommand implements CommandExecutor {

    private final DCLinkPlugin plugin;
    private final ConfigManager configManager;
    private final DiscordBotManager discordBotManager;

    public PostLinkEmbedCommand(DCLinkPlugin plugin, ConfigManager configManager, DiscordBotManager discordBotManager) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.discordBotManager = discordBotManager;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        final String channelId;
        // Arguments after the first are ignored.
        if (args.length >= 1) {
            channelId = args[0];
        } else {
            channelId = configManager.linkRequestChannelId();
        }

        if (channelId == null || channelId.isEmpty()) {
            sender.sendMessage(configManager.minecraftComponent("PostEmbedUsage"));
            return true;
        }

        // Post the embed off the main thread and report the outcome back on the main thread
        new BukkitRunnable() {
            @Override
            public void run() {
                // Whatever thread postEmbed runs these callbacks on, runTask moves the sender
                // message and the log line back to the main thread.
                discordBotManager.postEmbed(channelId,
                        // onSuccess
                        () -> new BukkitRunnable() {
                            @Override
                            public void run() {
                                sender.sendMessage(configManager.minecraftComponent("PostedWithButton"));
                            }
                        }.runTask(plugin),
                        // onError
                        (error) -> new BukkitRunnable() {
                            @Override
                            public void run() {
                                // Only the error string "channelNotFound" selects the specific
                                // message; any other error gets the generic one, and both are
                                // logged.
                                sender.sendMessage("channelNotFound".equals(error)
                                        ? configManager.minecraftComponent("ChannelNotFound")
                                        : configManager.minecraftComponent("PostEmbedError"));
                                plugin.getLogger().severe("Failed to post embed: " + error);
                            }
                        }.runTask(plugin)
                );
            }
        }.runTaskAsynchronously(plugin);

        return true;
    }

}
