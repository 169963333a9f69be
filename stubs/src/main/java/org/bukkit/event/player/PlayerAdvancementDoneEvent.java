// Stand-in for Paper's org.bukkit.event.player.PlayerAdvancementDoneEvent.
package org.bukkit.event.player;

import org.bukkit.advancement.Advancement;
import org.bukkit.entity.Player;

public class PlayerAdvancementDoneEvent extends PlayerEvent {

    /**
     * Paper's event also carries the chat announcement as message(); this one has none.
     */
    private final Advancement advancement;

    public PlayerAdvancementDoneEvent(Player player, Advancement advancement) {
        super(player);
        this.advancement = advancement;
    }

    public Advancement getAdvancement() {
        return advancement;
    }
}
