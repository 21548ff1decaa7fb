// Stand-in for the Bukkit API: runs tasks on the server thread a number of ticks later.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {
    private final List<Map.Entry<Long, Runnable>> tasks = new ArrayList<>();
    private long currentTick;

    /**
     * Unlike Bukkit, returns no BukkitTask to cancel.
     */
    public void runTaskLater(JavaPlugin plugin, Runnable task, long delay) { tasks.add(Map.entry(currentTick + delay, task)); }

    // One tick of the server: runs the tasks that are due and tells whether any are still waiting
    public boolean tick() {
        currentTick++;
        List<Map.Entry<Long, Runnable>> due = tasks.stream().filter(task -> task.getKey() <= currentTick).toList();
        tasks.removeAll(due);
        due.forEach(task -> task.getValue().run());
        return !tasks.isEmpty();
    }
}
