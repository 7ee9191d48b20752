// Stand-in for Bukkit's BukkitRunnable: async tasks run on a pool; delays and periods are ticks of 50 ms.
package org.bukkit.scheduler;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.bukkit.plugin.java.JavaPlugin;

public abstract class BukkitRunnable implements Runnable {

    private static final ScheduledExecutorService POOL = Executors.newScheduledThreadPool(4);

    public void runTaskAsynchronously(JavaPlugin plugin) {
        POOL.execute(this);
    }

    // The timer ends once its plug-in is disabled
    public void runTaskTimerAsynchronously(JavaPlugin plugin, long delay, long period) {
        POOL.scheduleAtFixedRate(() -> {
            if (!plugin.isEnabled()) {
                throw new IllegalStateException();
            }
            run();
        }, delay * 50, period * 50, TimeUnit.MILLISECONDS);
    }
}
