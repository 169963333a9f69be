/*
 * Handles the /wdclink admin command by switching on its first argument and handing each
 * subcommand to a private method that reads or changes the LinkStore. Migration copies links from
 * DiscordSRV in an async task, then sends its report from a second task on the main thread. Unlink
 * and whois look players up by name through Bukkit, and unlink posts an announcement embed through
 * DiscordBotManager when link events are on. The role sync manager may be null, so only
 * runSyncRoles uses it, after a null check. onCommand always returns true, so Bukkit never prints
 * a usage line of its own.
 */
package me.evravel.dclink;

import github.scarsz.discordsrv.DiscordSRV;
import github.scarsz.discordsrv.objects.managers.AccountLinkManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import me.evravel.dclink.skin.AvatarResolver;
import me.evravel.dclink.storage.LinkStore;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitRunnable;

public class DCLinkAdminCommand implements CommandExecutor {

    /**
     * Used only as the owner of the scheduled tasks in runMigration.
     */
    private final Plugin plugin;

    private final ConfigManager configManager;
    private final LinkStore linkStore;
    /**
     * May be null; runSyncRoles checks for that before any call.
     */
    private final RoleSyncManager roleSyncManager;
    private final DiscordBotManager discordBotManager;

    public DCLinkAdminCommand(Plugin plugin, ConfigManager configManager, LinkStore linkStore, RoleSyncManager roleSyncManager, DiscordBotManager discordBotManager) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.linkStore = linkStore;
        this.roleSyncManager = roleSyncManager;
        this.discordBotManager = discordBotManager;
    }

    // /wdclink reload     - reload config.yml
    // /wdclink migrate    - import every DiscordSRV-known link into DCLink
    // /wdclink unlink <player> - force-unlink (also posts the unlink event to the link channel)
    // /wdclink whois <player|discordId> - inspect one link from either side of it
    // /wdclink syncroles <player> - run a role sync for a single player, on demand
    // /wdclink boosters   - list linked players currently boosting
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length < 1) {
            sender.sendMessage("§7Usage: /wdclink <reload|migrate|unlink|whois|syncroles|boosters> [args]");
            return true;
        }

        // Only the subcommand is lowercased, so "Reload" works, while player names and IDs in
        // args[1] are passed on as typed.
        switch (args[0].toLowerCase()) {
            case "reload" -> {
                configManager.reload();
                sender.sendMessage(configManager.minecraftComponent("wdclReloaded"));

                // Same check DCLinkPlugin.onEnable logs at startup, repeated because a reload can
                // change which channel ID resolves.
                if (configManager.linkEventsChannelEnabled() && configManager.linkChannelId().isEmpty()) {
                    sender.sendMessage("§eWarning: LinkEventsEnabled is true, but no channel ID resolves for it - set a \"link\" or \"global\" entry in the Channels map in config.yml.");
                }
            }
            case "migrate" -> runMigration(sender);
            case "unlink" -> runUnlink(sender, args);
            case "whois" -> runWhois(sender, args);
            case "syncroles" -> runSyncRoles(sender, args);
            case "boosters" -> runBoosters(sender);
            default -> sender.sendMessage("§7Usage: /wdclink <reload|migrate|unlink|whois|syncroles|boosters> [args]");
        }
        return true;
    }

    // /wdclink boosters - names of every LINKED player currently boosting the configured server.
    private void runBoosters(CommandSender sender) {
        if (!configManager.boosterDetectionEnabled()) {
            sender.sendMessage("§cBoosterDetection isn't enabled in config.yml.");
            return;
        }
        List<String> boosting = new ArrayList<>();
        // Makes one isBoosting call per linked player, on the thread that ran the command, so the
        // cost grows with the number of links.
        for (Map.Entry<UUID, String> entry : linkStore.all().entrySet()) {
            if (discordBotManager.isBoosting(entry.getValue())) {
                boosting.add(Bukkit.getOfflinePlayer(entry.getKey()).getName());
            }
        }
        sender.sendMessage(boosting.isEmpty()
                ? "§7No linked players are currently boosting."
                : "§aCurrently boosting: §f" + String.join(", ", boosting));
    }

    // One-shot link migration from DiscordSRV, which must be installed. Runs off-thread over every
    // known player, then reports back on the main thread.
    private void runMigration(CommandSender sender) {
        // Checked before anything else, because the async task below calls DiscordSRV.getPlugin()
        // directly.
        if (Bukkit.getPluginManager().getPlugin("DiscordSRV") == null) {
            sender.sendMessage("§cDiscordSRV isn't installed - nothing to migrate from.");
            return;
        }

        sender.sendMessage("§7Starting migration from DiscordSRV - walking every player who has ever joined this server, may take a moment...");
        new BukkitRunnable() {
            @Override
            public void run() {
                DiscordSRV dsrv = DiscordSRV.getPlugin();
                AccountLinkManager linkManager = dsrv.getAccountLinkManager();
                // totalChecked counts every known player, including those DiscordSRV has no link
                // for.
                OfflinePlayer[] offlinePlayers = Bukkit.getOfflinePlayers();

                int migrated = 0;
                int alreadyPresent = 0;

                for (OfflinePlayer offlinePlayer : offlinePlayers) {
                    UUID uuid = offlinePlayer.getUniqueId();
                    String discordId = linkManager.getDiscordId(uuid);
                    // Players without a DiscordSRV link land in neither tally; e.g. 100 known
                    // players, 30 linked in DiscordSRV, 5 of them already in LinkStore gives
                    // "checked 100, migrated 25, 5 already present".
                    if (discordId == null) continue;

                    // An existing DCLink entry is never overwritten, even if DiscordSRV maps the
                    // same player to a different Discord ID.
                    if (linkStore.isLinked(uuid)) {
                        alreadyPresent++;
                    } else {
                        linkStore.link(uuid, discordId);
                        migrated++;
                    }
                }

                // The counters change inside the loop, so final copies are needed for the
                // anonymous task below to capture them.
                final int finalMigrated = migrated;
                final int finalAlreadyPresent = alreadyPresent;
                final int totalChecked = offlinePlayers.length;
                // The report is sent from runTask, so the sender is messaged on the main thread
                // and not from the async task.
                new BukkitRunnable() {
                    @Override
                    public void run() {
                        sender.sendMessage("§aMigration complete: checked " + totalChecked + " known players, migrated " + finalMigrated + " new link(s), " + finalAlreadyPresent + " already present.");
                        sender.sendMessage("§7Spot-check with /wdclink whois before removing DiscordSRV.");
                    }
                }.runTask(plugin);
            }
        }.runTaskAsynchronously(plugin);
    }

    private void runUnlink(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage("§7Usage: /wdclink unlink <player>");
            return;
        }
        // Lookup by name; an unknown or unlinked name fails the isLinked check below and gets the
        // "isn't linked" reply.
        OfflinePlayer target = Bukkit.getOfflinePlayer(args[1]);
        if (!linkStore.isLinked(target.getUniqueId())) {
            sender.sendMessage("§c" + args[1] + " isn't linked.");
            return;
        }

        linkStore.unlink(target.getUniqueId());
        sender.sendMessage("§aUnlinked " + args[1] + ".");

        if (configManager.linkEventsChannelEnabled()) {
            // The announcement text and the avatar both use the name exactly as the admin typed
            // it, not the stored capitalisation.
            String text = configManager.unlinkedFormat().replace("{player}", args[1]);
            discordBotManager.postAnnouncementEmbed(configManager.linkChannelId(), AvatarResolver.urlForUsername(args[1]), text, configManager.unlinkedEmbedColor());
        }
    }

    private void runWhois(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage("§7Usage: /wdclink whois <player|discordId>");
            return;
        }

        // A query of 15-25 digits is treated as a Discord ID; anything else as a Minecraft name.
        String query = args[1];
        // matches() must cover the whole string, so "123456789012345678" (18 digits) takes the
        // Discord branch, while a 14-digit or mixed name goes to the name branch.
        if (query.matches("\\d{15,25}")) {
            UUID uuid = linkStore.getUuid(query);
            sender.sendMessage(uuid == null
                    ? "§cNo Minecraft account linked to Discord ID " + query
                    : "§aDiscord ID " + query + " -> " + Bukkit.getOfflinePlayer(uuid).getName() + " (" + uuid + ")");
        } else {
            OfflinePlayer target = Bukkit.getOfflinePlayer(query);
            String discordId = linkStore.getDiscordId(target.getUniqueId());
            sender.sendMessage(discordId == null
                    ? "§c" + query + " isn't linked."
                    : "§a" + query + " -> Discord ID " + discordId);
        }
    }

    private void runSyncRoles(CommandSender sender, String[] args) {
        // The null check comes first, so the config flag is only read once a manager exists.
        if (roleSyncManager == null || !configManager.roleSyncEnabled()) {
            sender.sendMessage("§cRoleSync isn't enabled in config.yml.");
            return;
        }
        if (args.length < 2) {
            sender.sendMessage("§7Usage: /wdclink syncroles <player>");
            return;
        }
        OfflinePlayer target = Bukkit.getOfflinePlayer(args[1]);
        if (!linkStore.isLinked(target.getUniqueId())) {
            sender.sendMessage("§c" + args[1] + " isn't linked.");
            return;
        }
        // Called on the command's thread with the UUID, so the player doesn't need to be online.
        roleSyncManager.syncMemberRolesFromGroups(target.getUniqueId());
        sender.sendMessage("§aRole sync triggered for " + args[1] + ".");
    }
}
