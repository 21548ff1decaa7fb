// Stand-in for the Bukkit API: static access to the running stand-in server.
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
    static Server server;

    private Bukkit() {}

    /**
     * Exact name only; Bukkit also matches a name's prefix.
     */
    public static Player getPlayer(String name) { return getOfflinePlayer(name).getPlayer(); }

    public static Player getPlayer(UUID uuid) { return getOfflinePlayer(uuid).getPlayer(); }

    // A player that never joined has no name
    public static OfflinePlayer getOfflinePlayer(String name) {
        Player player = server.players.get(name.toLowerCase());
        return player != null ? player : new OfflinePlayer(Player.uuidOf(name), null);
    }

    public static OfflinePlayer getOfflinePlayer(UUID uuid) {
        for (Player player : server.players.values()) if (player.getUniqueId().equals(uuid)) return player;
        return new OfflinePlayer(uuid, null);
    }

    public static BukkitScheduler getScheduler() { return server.scheduler; }
}
