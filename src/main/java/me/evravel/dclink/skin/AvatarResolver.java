/*
 * Builds mc-heads.net avatar URLs at a fixed 100-pixel size, keyed by skin texture hash, UUID or
 * username.
 */
package me.evravel.dclink.skin;

import java.net.URL;

import org.bukkit.entity.Player;
import org.bukkit.profile.PlayerTextures;

public class AvatarResolver {

  private static final int RENDER_SIZE = 100;

  public String resolve(Player player) {
    PlayerTextures textures = player.getPlayerProfile().getTextures();
    URL skinUrl = textures.getSkin();

    // Without a skin URL the UUID is used, leaving the skin lookup to the avatar service.
    String identifier = skinUrl != null
            ? textureHash(skinUrl.toString())
            : player.getUniqueId().toString();

    return "https://mc-heads.net/avatar/" + identifier + "/" + RENDER_SIZE;
  }

  public static String urlForUsername(String username) {
    return "https://mc-heads.net/avatar/" + username + "/" + RENDER_SIZE;
  }

  // The texture hash is the last path segment of the skin URL.
  private String textureHash(String skinUrl) {
    return skinUrl.substring(skinUrl.lastIndexOf('/') + 1);
  }
}
