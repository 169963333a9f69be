// Stand-in for DiscordSRV's main class: its account links, recorded by the stand-in server's
// "discordsrv link" console command.
package github.scarsz.discordsrv;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import github.scarsz.discordsrv.objects.managers.AccountLinkManager;

import org.bukkit.plugin.java.JavaPlugin;

public class DiscordSRV extends JavaPlugin {

    private static DiscordSRV plugin;

    private final Map<UUID, String> links = new ConcurrentHashMap<>();
    private final AccountLinkManager accountLinkManager = links::get;

    public DiscordSRV() {
        plugin = this;
    }

    public static DiscordSRV getPlugin() {
        return plugin;
    }

    public AccountLinkManager getAccountLinkManager() {
        return accountLinkManager;
    }

    public void link(UUID uuid, String discordId) {
        links.put(uuid, discordId);
    }
}
