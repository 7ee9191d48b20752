// Stand-in for Bukkit's Server: what the host program gives its plug-ins.
package org.bukkit;

import java.util.Collection;

import org.bukkit.entity.Player;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Holds only the few server calls the plug-in uses, far fewer than Bukkit's Server.
 */
public interface Server {

    ServicesManager getServicesManager();

    PluginManager getPluginManager();

    Collection<? extends Player> getOnlinePlayers();

    Player getPlayer(String name);

    interface ServicesManager {

        <T> RegisteredServiceProvider<T> getRegistration(Class<T> service);
    }

    interface PluginManager {

        void disablePlugin(JavaPlugin plugin);
    }
}
