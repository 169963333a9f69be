// Stand-in for DiscordSRV's AccountLinkManager.
package github.scarsz.discordsrv.objects.managers;

import java.util.UUID;

public interface AccountLinkManager {

    String getDiscordId(UUID uuid);
}
