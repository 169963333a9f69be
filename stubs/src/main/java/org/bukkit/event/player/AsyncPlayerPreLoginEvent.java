// Stand-in for Paper's org.bukkit.event.player.AsyncPlayerPreLoginEvent.
package org.bukkit.event.player;

import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.event.Event;

public class AsyncPlayerPreLoginEvent extends Event {

    public enum Result {
        ALLOWED, KICK_FULL, KICK_BANNED, KICK_WHITELIST, KICK_OTHER
    }

    private final String name;
    private final UUID uniqueId;
    private Result result = Result.ALLOWED;
    private Component kickMessage = Component.empty();

    public AsyncPlayerPreLoginEvent(String name, UUID uniqueId) {
        this.name = name;
        this.uniqueId = uniqueId;
    }

    public String getName() {
        return name;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public Result getLoginResult() {
        return result;
    }

    public Component kickMessage() {
        return kickMessage;
    }

    /**
     * Paper's event also has allow() to undo this; here a disallowed login can't be allowed again.
     */
    public void disallow(Result result, Component message) {
        this.result = result;
        this.kickMessage = message;
    }
}
