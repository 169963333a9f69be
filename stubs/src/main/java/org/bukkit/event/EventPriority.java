// Stand-in for Paper's org.bukkit.event.EventPriority, in the order listeners are called.
package org.bukkit.event;

public enum EventPriority {
    LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR
}
