// Stand-in for Paper's org.bukkit.event.entity.PlayerDeathEvent.
package org.bukkit.event.entity;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

public class PlayerDeathEvent extends Event {

    private final Player player;
    /**
     * Read-only here; Paper's event also has a deathMessage(Component) setter.
     */
    private final Component deathMessage;

    public PlayerDeathEvent(Player player, Component deathMessage) {
        this.player = player;
        this.deathMessage = deathMessage;
    }

    public Player getPlayer() {
        return player;
    }

    public Component deathMessage() {
        return deathMessage;
    }
}
