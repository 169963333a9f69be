// Stand-in for Discord (placeholder until the Discord stand-in lands).
package standin.discord;

import java.io.File;

public final class DiscordStandIn {

    public static DiscordStandIn startIfConfigured(File folder) {
        return null;
    }

    public void command(String[] words) {
    }

    public void stop() {
    }
}
