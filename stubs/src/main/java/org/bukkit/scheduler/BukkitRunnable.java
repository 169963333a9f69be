// Stand-in for Paper's org.bukkit.scheduler.BukkitRunnable.
package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public abstract class BukkitRunnable implements Runnable {

    /**
     * Paper's BukkitRunnable refuses a second schedule with IllegalStateException; this one
     * schedules again each time.
     */
    public BukkitTask runTask(Plugin plugin) {
        return Bukkit.getScheduler().runTask(plugin, this);
    }

    public BukkitTask runTaskAsynchronously(Plugin plugin) {
        return Bukkit.getScheduler().runTaskAsynchronously(plugin, this);
    }
}
