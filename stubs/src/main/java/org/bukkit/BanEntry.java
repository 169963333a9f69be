// Stand-in for Paper's org.bukkit.BanEntry: one entry of a ban list.
package org.bukkit;

public interface BanEntry<T> {
}
