// Stand-in for Paper's org.bukkit.command.PluginCommand: a plugin.yml command and its executor.
package org.bukkit.command;

public final class PluginCommand extends Command {

    private final String permission;
    /**
     * Null until setExecutor is called; on Paper a command with no executor of its own falls back
     * to its owning plugin.
     */
    private CommandExecutor executor;

    public PluginCommand(String name, String permission) {
        super(name);
        this.permission = permission;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public CommandExecutor getExecutor() {
        return executor;
    }

    public String getPermission() {
        return permission;
    }
}
