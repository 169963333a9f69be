// Stand-in for Paper's org.bukkit.configuration.file.FileConfiguration.
package org.bukkit.configuration.file;

import java.util.Map;

import org.bukkit.configuration.Configuration;
import org.bukkit.configuration.MemorySection;

public abstract class FileConfiguration extends MemorySection implements Configuration {

    protected FileConfiguration(Map<?, ?> map) {
        super(map);
    }

    /**
     * Paper's setDefaults rejects null; here null just clears the defaults.
     */
    public void setDefaults(Configuration defaults) {
        this.defaults = (MemorySection) defaults;
    }
}
