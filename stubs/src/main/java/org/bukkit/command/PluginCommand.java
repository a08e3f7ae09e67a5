// Stand-in for the Paper server API: a plug-in's command and its executor.
package org.bukkit.command;

public class PluginCommand extends Command {

    private CommandExecutor executor;

    /** Host: a command read from plugin.yml. */
    public PluginCommand(String usage, String permission) {
        super(usage, permission);
    }

    public void setExecutor(CommandExecutor commandExecutor) {
        executor = commandExecutor;
    }

    public CommandExecutor getExecutor() {
        return executor;
    }
}
