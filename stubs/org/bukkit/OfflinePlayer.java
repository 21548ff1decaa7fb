// Stand-in for the Bukkit API: a player known by uuid, online or not.
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;

public class OfflinePlayer {
    private final UUID uuid;
    private final String name;

    public OfflinePlayer(UUID uuid, String name) {
        this.uuid = uuid;
        this.name = name;
    }

    public UUID getUniqueId() { return uuid; }

    public String getName() { return name; }

    public boolean isOnline() { return false; }

    public Player getPlayer() { return null; }
}
