package me.evravel.dclink.webhook;

import java.util.logging.Logger;

import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.entities.WebhookClient;

/**
 * Posts text to a webhook URL under a given username and avatar. The post goes through JDA's own
 * requester, which honours the configured Discord API address.
 */
public class WebhookRelay {

    private final Logger logger;

    public WebhookRelay(Logger logger) {
        this.logger = logger;
    }

    public void post(JDA jda, String webhookUrl, String username, String avatarUrl, String content) {
        // Queued asynchronously. A failed post is only logged here, and the caller gets no signal
        // of it.
        WebhookClient.createClient(jda, webhookUrl)
                .sendMessage(content)
                .setUsername(username)
                .setAvatarUrl(avatarUrl)
                .queue(null, err -> logger.warning("Failed to post through the webhook: " + err.getMessage()));
    }
}
