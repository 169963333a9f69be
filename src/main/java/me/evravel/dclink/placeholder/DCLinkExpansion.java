/*
 * Serves PlaceholderAPI placeholders under the identifier wdclink for a player's linked Discord
 * account. Each request looks up the player's Discord ID in the link store, then picks a value by
 * the lowercased parameter. Name, effective name and avatar come from JDA's user cache, and
 * booster status comes from the injected checker.
 */
package me.evravel.dclink.placeholder;

import java.util.function.Function;
import java.util.function.Supplier;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.entities.User;
import org.jetbrains.annotations.NotNull;
import me.evravel.dclink.storage.LinkStore;

import org.bukkit.OfflinePlayer;

public class DCLinkExpansion extends PlaceholderExpansion {

  private final LinkStore linkStore;
  private final Supplier<JDA> jdaSupplier;
  /**
   * Given a Discord ID, answers whether that user counts as a booster.
   */
  private final Function<String, Boolean> boosterChecker;

  public DCLinkExpansion(
          LinkStore linkStore,
          Supplier<JDA> jdaSupplier,
          Function<String, Boolean> boosterChecker
  ) {
    this.linkStore = linkStore;
    this.jdaSupplier = jdaSupplier;
    this.boosterChecker = boosterChecker;
  }

  @Override public @NotNull String getIdentifier() {
    return "wdclink";
  }

  @Override public @NotNull String getAuthor() {
    return "linkdev";
  }

  @Override public @NotNull String getVersion() {
    return "1.0.0";
  }

  /**
   * Returning true keeps the expansion registered when PlaceholderAPI reloads.
   */
  @Override public boolean persist() {
    return true;
  }

  @Override public String onRequest(OfflinePlayer player, @NotNull String params) {
    // A null player renders as an empty string rather than null.
    if (player == null) return "";

    String discordId = linkStore.getDiscordId(player.getUniqueId());
    boolean linked = discordId != null;

    // Matching ignores case, so "DName" resolves like "dname"; an unknown parameter returns null,
    // which PlaceholderAPI treats as an unrecognised placeholder.
    return switch (params.toLowerCase()) {
      case "linked" -> linked ? "yes" : "no";
      case "did" -> linked ? discordId : "";
      case "dname" -> linked ? discordName(discordId) : "Unknown";
      case "dtag" -> linked
              ? discordTag(discordId)
              : "Unknown";
      case "davatar" -> linked ? discordAvatar(discordId) : "";
      // Short-circuit && means the checker runs only for linked players.
      case "booster" -> (linked && boosterChecker.apply(discordId)) ? "yes" : "no";
      default -> null;
    };
  }

  // Only looks at JDA's user cache; no REST lookup is made.
  private User cachedUser(String discordId) {
    JDA jda = jdaSupplier.get();
    // A null JDA is treated like a cache miss, so callers fall back to their defaults.
    if (jda == null) return null;
    return jda.getUserById(discordId);
  }

  private String discordName(String discordId) {
    User user = cachedUser(discordId);
    return user != null ? user.getName() : "Unknown";
  }

  private String discordTag(String discordId) {
    User user = cachedUser(discordId);
    if (user == null) return "Unknown";
    // JDA's effective name is the global display name when one is set, otherwise the username.
    return user.getEffectiveName();
  }

  private String discordAvatar(String discordId) {
    User user = cachedUser(discordId);
    return user != null ? user.getEffectiveAvatarUrl() : "";
  }
}
