// Stand-in for Bukkit's JavaPlugin: what the host hands a plug-in, and its config.yml.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Lets the host hand over the server, data folder and commands, and runs onEnable or onDisable
 * when the enabled flag changes.
 */
public abstract class JavaPlugin {

    private Server server;
    private File dataFolder;
    private Map<String, Command> commands;
    private FileConfiguration config;
    private volatile boolean enabled;

    // The host hands these on before it enables the plug-in
    public void init(Server server, File dataFolder, Map<String, Command> commands) {
        this.server = server;
        this.dataFolder = dataFolder;
        this.commands = commands;
    }

    public abstract void onEnable();

    public abstract void onDisable();

    public abstract boolean onCommand(CommandSender sender, Command command, String label, String[] args);

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        if (this.enabled != enabled) {
            this.enabled = enabled;
            if (enabled) {
                onEnable();
            } else {
                onDisable();
            }
        }
    }

    public Server getServer() {
        return server;
    }

    public File getDataFolder() {
        return dataFolder;
    }

    public Logger getLogger() {
        // Here the logger is simply the one named after the data folder, not Bukkit's
        // PluginLogger.
        return Logger.getLogger(dataFolder.getName());
    }

    public Command getCommand(String name) {
        return commands.get(name);
    }

    // Copies the jar's config.yml unless the data folder has one
    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        if (!file.exists()) {
            dataFolder.mkdirs();
            try {
                Files.copy(getClass().getResourceAsStream("/config.yml"), file.toPath());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public FileConfiguration getConfig() {
        // Unlike Bukkit, no defaults from the jar's config.yml are attached, so any missing key
        // gives the caller's default.
        if (config == null) {
            config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
        }
        return config;
    }
}
