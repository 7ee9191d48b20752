// Stand-in for Bukkit's plug-in command: one that plugin.yml declares, run by its executor.
package org.bukkit.command;

import org.bukkit.plugin.java.JavaPlugin;

public class Command {

    private final String name;
    private final String usage;
    private JavaPlugin executor;

    public Command(String name, String usage) {
        this.name = name;
        this.usage = usage;
    }

    public String getName() {
        return name;
    }

    public void setExecutor(JavaPlugin executor) {
        this.executor = executor;
    }

    // Runs the command; an answer of false shows its usage
    public void execute(CommandSender sender, String[] args) {
        if (executor == null || !executor.isEnabled()) {
            sender.sendMessage("Command " + name + " refused: its plug-in is disabled.");
        } else if (!executor.onCommand(sender, this, name, args)) {
            sender.sendMessage(usage);
        }
    }
}
