// Stand-in for Paper's org.bukkit.configuration.Configuration: a root section.
package org.bukkit.configuration;

public interface Configuration extends ConfigurationSection {
}
