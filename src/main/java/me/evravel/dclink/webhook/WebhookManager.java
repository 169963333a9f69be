/*
 * Finds or creates one Discord webhook named linkdevDCLink per channel and hands out its URL
 * asynchronously. Resolved URLs are cached by channel ID, and while a lookup is pending, later
 * callers for that channel receive the same future from inFlight. A lookup lists the channel's
 * webhooks and reuses the first one with the matching name, otherwise it creates one. Success and
 * failure both clear the pending entry, and only success fills the cache.
 */
package me.evravel.dclink.webhook;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import net.dv8tion.jda.api.entities.Webhook;
import net.dv8tion.jda.api.entities.channel.concrete.TextChannel;

public class WebhookManager {

  private static final String WEBHOOK_NAME = "linkdevDCLink";

  private final Logger logger;
  private final Map<String, String> resolvedUrls = new ConcurrentHashMap<>();
  // Pending lookups per channel, so concurrent callers share one request.
  private final Map<String, CompletableFuture<String>> inFlight = new ConcurrentHashMap<>();

  public WebhookManager(Logger logger) {
    this.logger = logger;
  }

  public CompletableFuture<String> resolveWebhookUrl(TextChannel channel) {
    String channelId = channel.getId();

    String cached = resolvedUrls.get(channelId);
    if (cached != null) {
      return CompletableFuture.completedFuture(cached);
    }

    // computeIfAbsent is atomic per key, so only one caller starts the Discord requests and the
    // others share its future.
    return inFlight.computeIfAbsent(channelId, id -> {
      CompletableFuture<String> future = new CompletableFuture<>();

      channel.retrieveWebhooks().queue(
              webhooks -> {
                Webhook existing = webhooks.stream()
                        .filter(w -> WEBHOOK_NAME.equals(w.getName()))
                        .findFirst()
                        .orElse(null);

                if (existing != null) {
                  complete(channelId, existing.getUrl(), future);
                  return;
                }

                channel.createWebhook(WEBHOOK_NAME).queue(
                        created -> complete(channelId, created.getUrl(), future),
                        err -> fail(channelId, channel, future, err)
                );
              },
              err -> fail(channelId, channel, future, err)
      );

      return future;
    });
  }

  private void complete(String channelId, String url, CompletableFuture<String> future) {
    // The cache is filled before the pending entry is removed, so a new caller finds either the
    // pending future or the cached URL.
    resolvedUrls.put(channelId, url);
    inFlight.remove(channelId);
    future.complete(url);
  }

  private void fail(String channelId, TextChannel channel, CompletableFuture<String> future, Throwable err) {
    logger.warning("Couldn't set up a webhook in #" + channel.getName()
            + " - make sure the bot has Manage Webhooks permission there. "
            + err.getMessage());
    // Nothing is cached on failure, so the next call retries from the start.
    inFlight.remove(channelId);
    future.completeExceptionally(err);
  }
}
